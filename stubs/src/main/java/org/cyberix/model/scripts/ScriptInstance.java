// Stand-in of the platform's script instance: its code is the class name of the script.
package org.cyberix.model.scripts;

import jakarta.persistence.Entity;
import jakarta.persistence.Table;

import org.cyberix.model.BusinessEntity;

@Entity
@Table(name = "script_instance")
public class ScriptInstance extends BusinessEntity {

    private static final long serialVersionUID = 1L;
}
