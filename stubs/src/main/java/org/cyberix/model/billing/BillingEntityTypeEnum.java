// Stand-in of the platform's kinds of billed entity.
package org.cyberix.model.billing;

public enum BillingEntityTypeEnum {
    BILLINGACCOUNT, SUBSCRIPTION, ORDER, BILLINGACCOUNT_AND_ORDER
}
