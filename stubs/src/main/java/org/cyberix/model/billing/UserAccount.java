// Stand-in of the platform's user account entity (table billing_user_account), with the fields the parts use.
package org.cyberix.model.billing;

import jakarta.persistence.*;

import lombok.Getter;
import lombok.Setter;

@Entity
@Table(name = "billing_user_account")
@Getter
@Setter
public class UserAccount extends org.cyberix.model.AccountEntity {

    private static final long serialVersionUID = 1L;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "billing_account_id")
    private BillingAccount billingAccount;

    @Embedded
    private org.cyberix.model.shared.Address address;

    @Embedded
    private org.cyberix.model.shared.Name name;

    @Column(name = "is_company")
    private Boolean isCompany;
}
