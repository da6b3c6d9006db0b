// Stand-in of the platform's customer account entity (table ar_customer_account), with the fields the parts use.
package org.cyberix.model.payments;

import jakarta.persistence.*;

import lombok.Getter;
import lombok.Setter;

@Entity
@Table(name = "ar_customer_account")
@Getter
@Setter
public class CustomerAccount extends org.cyberix.model.AccountEntity {

    private static final long serialVersionUID = 1L;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "customer_id")
    private org.cyberix.model.crm.Customer customer;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "trading_currency_id")
    private org.cyberix.model.billing.TradingCurrency tradingCurrency;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "trading_language_id")
    private org.cyberix.model.billing.TradingLanguage tradingLanguage;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "credit_category_id")
    private CreditCategory creditCategory;

    @OneToMany(mappedBy = "customerAccount", cascade = CascadeType.ALL)
    private java.util.List<PaymentMethod> paymentMethods = new java.util.ArrayList<>();

    /** Adds a payment method to the account (saved with it). */
    public void addPaymentMethod(PaymentMethod paymentMethod) {
        paymentMethod.setCustomerAccount(this);
        paymentMethods.add(paymentMethod);
    }
    @Column(name = "is_company")
    private Boolean isCompany;
}
