// Stand-in of the platform's country (table adm_country), with the fields the parts use.
package org.cyberix.model.billing;

import jakarta.persistence.*;

import org.cyberix.model.BusinessEntity;

import lombok.Getter;
import lombok.Setter;

@Entity
@Table(name = "adm_country")
@Getter
@Setter
public class Country extends BusinessEntity {

    private static final long serialVersionUID = 1L;
}
