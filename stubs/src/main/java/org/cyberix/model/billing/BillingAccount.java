// Stand-in of the platform's billing account entity (table billing_billing_account), with the fields the parts use.
package org.cyberix.model.billing;

import jakarta.persistence.*;

import lombok.Getter;
import lombok.Setter;

@Entity
@Table(name = "billing_billing_account")
@Getter
@Setter
public class BillingAccount extends org.cyberix.model.BusinessCFEntity {

    private static final long serialVersionUID = 1L;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "customer_account_id")
    private org.cyberix.model.payments.CustomerAccount customerAccount;
}
