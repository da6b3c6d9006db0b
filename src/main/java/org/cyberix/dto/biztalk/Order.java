package org.cyberix.dto.biztalk;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A sales order of an invoice: its header, partners and items; dates are written as text.
 */
@Getter
@AllArgsConstructor
public class Order {
    private String description;

    private String reference;

    /**
     * Dates are strings, so their format is fixed by whoever builds the order.
     */
    private String createdDate;

    private String invoiceDate;

    private String currency;

    private String contractStartDate;

    private String contractSignatureDate;

    private String billingPeriodStartDate;

    private String billingPeriodEndDate;

    /**
     * Each Partners node wraps exactly one partner, so the list holds one node per partner.
     */
    private List<Partners> partners;

    private OrderItems orderItems;
}
