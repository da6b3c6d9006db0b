// Stand-in of the platform's customer entity (table crm_customer), with the fields the parts use.
package org.cyberix.model.crm;

import jakarta.persistence.*;

import lombok.Getter;
import lombok.Setter;

@Entity
@Table(name = "crm_customer")
@Getter
@Setter
public class Customer extends org.cyberix.model.BusinessCFEntity {

    private static final long serialVersionUID = 1L;

}
