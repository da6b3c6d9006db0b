// Stand-in of the platform's order offer service: an offer line gets a generated code when it has none.
package org.cyberix.service.cpq.order;

import java.util.UUID;

import org.cyberix.admin.exception.BusinessException;
import org.cyberix.model.cpq.commercial.OrderOffer;
import org.cyberix.service.base.BusinessService;

public class OrderOfferService extends BusinessService<OrderOffer> {

    @Override
    public void create(OrderOffer orderOffer) throws BusinessException {
        if (orderOffer.getCode() == null) {
            orderOffer.setCode(UUID.randomUUID().toString());
        }
        super.create(orderOffer);
    }

    public OrderOffer findBusinessEntityByCode(String code) {
        return findByCode(code);
    }
}
