// Stand-in of the platform's customer entity (table crm_customer), with the fields the parts use.
package org.cyberix.model.crm;

import jakarta.persistence.*;

import lombok.Getter;
import lombok.Setter;

@Entity
@Table(name = "crm_customer")
@Getter
@Setter
public class Customer extends org.cyberix.model.AccountEntity {

    private static final long serialVersionUID = 1L;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "seller_id")
    private org.cyberix.model.admin.Seller seller;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "customer_category_id")
    private CustomerCategory customerCategory;

    @OneToMany(mappedBy = "customer")
    private java.util.List<org.cyberix.model.payments.CustomerAccount> customerAccounts = new java.util.ArrayList<>();
    @Column(name = "is_company")
    private Boolean isCompany;
}
