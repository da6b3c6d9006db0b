// Stand-in of the platform's invoice line entity (table billing_invoice_line), with the fields the parts use.
package org.cyberix.model.billing;

import java.math.BigDecimal;

import jakarta.persistence.*;

import lombok.Getter;
import lombok.Setter;

@Entity
@Table(name = "billing_invoice_line")
@Getter
@Setter
public class InvoiceLine extends org.cyberix.model.BusinessCFEntity {

    private static final long serialVersionUID = 1L;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "invoice_id")
    private Invoice invoice;

    @Column(name = "amount_without_tax", precision = 23, scale = 12)
    private BigDecimal amountWithoutTax;

    @Column(name = "amount_tax", precision = 23, scale = 12)
    private BigDecimal amountTax;

    /** The VAT rate in percent. */
    @Column(name = "tax_rate", precision = 19, scale = 2)
    private BigDecimal taxRate;
}
