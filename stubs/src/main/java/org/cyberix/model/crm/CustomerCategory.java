// Stand-in of the platform's customer category (table crm_customer_category), with the fields the parts use.
package org.cyberix.model.crm;

import jakarta.persistence.*;

import org.cyberix.model.BusinessEntity;

import lombok.Getter;
import lombok.Setter;

@Entity
@Table(name = "crm_customer_category")
@Getter
@Setter
public class CustomerCategory extends BusinessEntity {

    private static final long serialVersionUID = 1L;
}
