// Stand-in of the platform's commercial order service.
package org.cyberix.service.cpq.order;

import org.cyberix.model.cpq.commercial.CommercialOrder;
import org.cyberix.service.base.BusinessService;

public class CommercialOrderService extends BusinessService<CommercialOrder> {

    /** The order of an order number, null when there is none. */
    public CommercialOrder findByOrderNumer(String orderNumber) {
        return getEntityManager().createQuery("select o from CommercialOrder o where o.orderNumber = :orderNumber", CommercialOrder.class)
                .setParameter("orderNumber", orderNumber).setMaxResults(1).getResultStream().findFirst().orElse(null);
    }
}
