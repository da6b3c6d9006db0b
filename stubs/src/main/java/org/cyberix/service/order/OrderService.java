// Stand-in of the platform's order service.
package org.cyberix.service.order;

import org.cyberix.model.order.Order;
import org.cyberix.service.base.BusinessService;

public class OrderService extends BusinessService<Order> {
}
