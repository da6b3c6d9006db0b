package org.cyberix.model.ereporting;

/**
 * E-reporting category of the aggregated transactions.
 */
public enum EreportingCategoryCodeEnum {
    /** Provision of services subject to VAT. */
    TPS1,
    /** Transactions not subject to VAT. */
    TNT1
}
