// Stand-in of the platform's invoice entity (table billing_invoice), with the fields the parts use.
package org.cyberix.model.billing;

import java.util.Date;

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
}
