// Stand-in of the platform's order type service.
package org.cyberix.service.cpq.order;

import org.cyberix.model.cpq.commercial.OrderType;
import org.cyberix.service.base.BusinessService;

public class OrderTypeService extends BusinessService<OrderType> {
}
