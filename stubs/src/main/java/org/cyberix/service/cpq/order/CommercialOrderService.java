// Stand-in of the platform's commercial order service.
package org.cyberix.service.cpq.order;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import org.cyberix.model.billing.AttributeInstance;
import org.cyberix.model.billing.InstanceStatusEnum;
import org.cyberix.model.billing.ServiceInstance;
import org.cyberix.model.billing.Subscription;
import org.cyberix.model.billing.SubscriptionStatusEnum;
import org.cyberix.model.cpq.Product;
import org.cyberix.model.cpq.commercial.CommercialOrder;
import org.cyberix.model.cpq.commercial.OrderAttribute;
import org.cyberix.model.cpq.commercial.OrderProduct;
import org.cyberix.service.base.BusinessService;

public class CommercialOrderService extends BusinessService<CommercialOrder> {

    /** The order of an order number, null when there is none. */
    public CommercialOrder findByOrderNumer(String orderNumber) {
        return getEntityManager().createQuery("select o from CommercialOrder o where o.orderNumber = :orderNumber", CommercialOrder.class)
                .setParameter("orderNumber", orderNumber).setMaxResults(1).getResultStream().findFirst().orElse(null);
    }

    /**
     * Instantiates a product on a subscription: a service instance of the product's code and quantity, with an
     * attribute instance per order attribute; active when the subscription is.
     */
    public void processProduct(Subscription subscription, Product product, BigDecimal quantity, List<OrderAttribute> orderAttributes, OrderProduct orderProduct,
            Date deliveryDate) {
        ServiceInstance serviceInstance = new ServiceInstance();
        serviceInstance.setCode(product.getCode());
        serviceInstance.setDescription(product.getDescription());
        serviceInstance.setQuantity(quantity);
        serviceInstance.setSubscription(subscription);
        serviceInstance.setStatus(subscription.getStatus() == SubscriptionStatusEnum.ACTIVE ? InstanceStatusEnum.ACTIVE : InstanceStatusEnum.INACTIVE);
        for (OrderAttribute orderAttribute : orderAttributes) {
            if (orderAttribute.getAttribute() == null) {
                continue;
            }
            AttributeInstance attributeInstance = new AttributeInstance();
            attributeInstance.setAttribute(orderAttribute.getAttribute());
            attributeInstance.setStringValue(orderAttribute.getStringValue());
            attributeInstance.setDoubleValue(orderAttribute.getDoubleValue());
            attributeInstance.setDateValue(orderAttribute.getDateValue());
            attributeInstance.setBooleanValue(orderAttribute.getBooleanValue());
            attributeInstance.setServiceInstance(serviceInstance);
            serviceInstance.getAttributeInstances().add(attributeInstance);
        }
        getEntityManager().persist(serviceInstance);
        subscription.getServiceInstances().add(serviceInstance);
    }
}
