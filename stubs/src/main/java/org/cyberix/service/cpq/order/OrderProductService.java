// Stand-in of the platform's OrderProduct service.
package org.cyberix.service.cpq.order;

import org.cyberix.model.cpq.commercial.OrderProduct;
import org.cyberix.service.base.PersistenceService;

public class OrderProductService extends PersistenceService<OrderProduct> {
}
