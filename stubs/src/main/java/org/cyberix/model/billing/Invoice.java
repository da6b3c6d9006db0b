// Stand-in of the platform's invoice entity (table billing_invoice), with the fields the parts use.
package org.cyberix.model.billing;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jakarta.persistence.*;

import lombok.Getter;
import lombok.Setter;

@Entity
@Table(name = "billing_invoice")
@Getter
@Setter
public class Invoice extends org.cyberix.model.BusinessCFEntity {

    private static final long serialVersionUID = 1L;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "seller_id")
    private org.cyberix.model.admin.Seller seller;

    /** Given when the invoice is validated. */
    @Column(name = "invoice_number")
    private String invoiceNumber;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "invoice_date")
    private Date invoiceDate;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "billing_account_id")
    private BillingAccount billingAccount;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "billing_run_id")
    private BillingRun billingRun;

    @OneToMany(mappedBy = "invoice", fetch = FetchType.LAZY)
    @OrderBy("id")
    private List<InvoiceLine> invoiceLines = new ArrayList<>();

    @ManyToMany(fetch = FetchType.LAZY)
    @JoinTable(name = "billing_invoices_subscriptions", joinColumns = @JoinColumn(name = "invoice_id"), inverseJoinColumns = @JoinColumn(name = "subscription_id"))
    private List<Subscription> subscriptions = new ArrayList<>();

    @Embedded
    private org.cyberix.model.Auditable auditable = new org.cyberix.model.Auditable();
}
