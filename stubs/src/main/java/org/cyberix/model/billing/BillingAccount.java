// Stand-in of the platform's billing account entity (table billing_billing_account), with the fields the parts use.
package org.cyberix.model.billing;

import jakarta.persistence.*;

import lombok.Getter;
import lombok.Setter;

@Entity
@Table(name = "billing_billing_account")
@Getter
@Setter
public class BillingAccount extends org.cyberix.model.AccountEntity {

    private static final long serialVersionUID = 1L;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "customer_account_id")
    private org.cyberix.model.payments.CustomerAccount customerAccount;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "billing_cycle_id")
    private BillingCycle billingCycle;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "tax_category_id")
    private org.cyberix.model.tax.TaxCategory taxCategory;

    @Column(name = "electronic_billing")
    private boolean electronicBilling;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "trading_country_id")
    private TradingCountry tradingCountry;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "trading_currency_id")
    private TradingCurrency tradingCurrency;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "trading_language_id")
    private TradingLanguage tradingLanguage;
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "subscription_date")
    private java.util.Date subscriptionDate;

    @Column(name = "is_company")
    private Boolean isCompany;
}
