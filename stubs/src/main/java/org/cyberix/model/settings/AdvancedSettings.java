// Stand-in of the platform's advanced setting: a value of a type, in a group (table adm_advanced_settings).
package org.cyberix.model.settings;

import jakarta.persistence.*;

import org.cyberix.model.BusinessEntity;

import lombok.Getter;
import lombok.Setter;

@Entity
@Table(name = "adm_advanced_settings")
@Getter
@Setter
public class AdvancedSettings extends BusinessEntity {

    private static final long serialVersionUID = 1L;

    @Column(name = "category")
    private String category;

    @Column(name = "value")
    private String value;

    /** The class of the value: java.lang.Boolean, java.lang.Integer, java.lang.Long, java.lang.String… */
    @Column(name = "type")
    private String type;
}
