// Stand-in of the platform's order status.
package org.cyberix.model.order;

public enum OrderStatusEnum {
    ACKNOWLEDGED, PENDING, IN_PROGRESS, HELD, FAILED, PARTIAL, COMPLETED, CANCELLED, REJECTED
}
