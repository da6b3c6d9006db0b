// Stand-in of the platform's charge template (table cat_charge_template), with the fields the parts use.
package org.cyberix.model.catalog;

import jakarta.persistence.*;

import org.cyberix.model.BusinessCFEntity;

import lombok.Getter;
import lombok.Setter;

@Entity
@Table(name = "cat_charge_template")
@Getter
@Setter
public class ChargeTemplate extends BusinessCFEntity {

    private static final long serialVersionUID = 1L;
}
