// Stand-in of the platform's OrderAttribute service.
package org.cyberix.service.cpq.order;

import org.cyberix.model.cpq.commercial.OrderAttribute;
import org.cyberix.service.base.PersistenceService;

public class OrderAttributeService extends PersistenceService<OrderAttribute> {
}
