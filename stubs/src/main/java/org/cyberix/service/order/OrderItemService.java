// Stand-in of the platform's order item service.
package org.cyberix.service.order;

import org.cyberix.model.order.OrderItem;
import org.cyberix.service.base.BusinessService;

public class OrderItemService extends BusinessService<OrderItem> {
}
