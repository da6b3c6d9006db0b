// Stand-in of the platform's customer account entity (table ar_customer_account), with the fields the parts use.
package org.cyberix.model.payments;

import jakarta.persistence.*;

import lombok.Getter;
import lombok.Setter;

@Entity
@Table(name = "ar_customer_account")
@Getter
@Setter
public class CustomerAccount extends org.cyberix.model.BusinessCFEntity {

    private static final long serialVersionUID = 1L;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "customer_id")
    private org.cyberix.model.crm.Customer customer;
}
