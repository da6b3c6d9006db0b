// Stand-in of the platform's registration number of an account (SIRET…), with its ISO 6523 scheme.
package org.cyberix.model;

import jakarta.persistence.*;

import org.cyberix.model.billing.BillingAccount;
import org.cyberix.model.billing.IsoIcd;
import org.cyberix.model.billing.UserAccount;
import org.cyberix.model.crm.Customer;
import org.cyberix.model.payments.CustomerAccount;
import org.hibernate.annotations.Any;
import org.hibernate.annotations.AnyDiscriminatorValue;
import org.hibernate.annotations.AnyKeyJavaClass;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Entity
@Table(name = "crm_registration_number")
@Getter
@Setter
@NoArgsConstructor
public class RegistrationNumber extends BaseEntity {

    private static final long serialVersionUID = 1L;

    @Column(name = "registration_no")
    private String registrationNo;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "iso_icd_id")
    private IsoIcd isoIcd;

    /** The account it belongs to, of any level. */
    @Any
    @AnyKeyJavaClass(Long.class)
    @Column(name = "account_entity_type")
    @JoinColumn(name = "account_entity_id")
    @AnyDiscriminatorValue(discriminator = "C", entity = Customer.class)
    @AnyDiscriminatorValue(discriminator = "CA", entity = CustomerAccount.class)
    @AnyDiscriminatorValue(discriminator = "BA", entity = BillingAccount.class)
    @AnyDiscriminatorValue(discriminator = "UA", entity = UserAccount.class)
    private AccountEntity accountEntity;

    public RegistrationNumber(String registrationNo, IsoIcd isoIcd, AccountEntity accountEntity) {
        this.registrationNo = registrationNo;
        this.isoIcd = isoIcd;
        this.accountEntity = accountEntity;
    }
}
