// Stand-in of the platform's accounting period statuses.
package org.cyberix.model.accounting;

public enum AccountingPeriodStatusEnum {
    OPEN, CLOSED
}
