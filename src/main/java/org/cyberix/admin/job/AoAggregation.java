/*
 * Two aggregation levels, customer or subscription; no behaviour attached.
 */
package org.cyberix.admin.job;

public enum AoAggregation {
    CUSTOMER,
    SUBSCRIPTION
}
