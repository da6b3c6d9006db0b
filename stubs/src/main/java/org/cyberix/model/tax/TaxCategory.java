// Stand-in of the platform's tax category (table billing_tax_category), with the fields the parts use.
package org.cyberix.model.tax;

import jakarta.persistence.*;

import org.cyberix.model.BusinessEntity;

import lombok.Getter;
import lombok.Setter;

@Entity
@Table(name = "billing_tax_category")
@Getter
@Setter
public class TaxCategory extends BusinessEntity {

    private static final long serialVersionUID = 1L;
}
