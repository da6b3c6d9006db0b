// Stand-in of the platform's subscription API: creation with products, and activation.
package org.cyberix.api.billing;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.inject.Inject;

import org.cyberix.api.BaseApi;
import org.cyberix.api.dto.billing.SubscriptionAndProductsToInstantiateDto;
import org.cyberix.api.dto.cpq.OrderAttributeDto;
import org.cyberix.api.dto.cpq.ProductToInstantiateDto;
import org.cyberix.api.exception.EntityDoesNotExistsException;
import org.cyberix.model.BusinessEntity;
import org.cyberix.model.billing.BillingCycle;
import org.cyberix.model.billing.InstanceStatusEnum;
import org.cyberix.model.billing.ServiceInstance;
import org.cyberix.model.billing.Subscription;
import org.cyberix.model.billing.SubscriptionStatusEnum;
import org.cyberix.model.billing.UserAccount;
import org.cyberix.model.catalog.OfferTemplate;
import org.cyberix.model.cpq.Attribute;
import org.cyberix.model.cpq.Product;
import org.cyberix.model.cpq.commercial.OrderAttribute;
import org.cyberix.service.base.BusinessEntityService;
import org.cyberix.service.billing.impl.SubscriptionService;
import org.cyberix.service.cpq.order.CommercialOrderService;

public class SubscriptionApi extends BaseApi {

    @Inject
    private SubscriptionService subscriptionService;
    @Inject
    private BusinessEntityService businessEntityService;
    @Inject
    private CommercialOrderService commercialOrderService;

    /** Creates the subscription of the user account, offer and billing cycle given, and instantiates its products. */
    public Subscription subscribeAndInstantiateProducts(SubscriptionAndProductsToInstantiateDto dto) {
        Subscription subscription = new Subscription();
        subscription.setCode(dto.getCode());
        subscription.setUserAccount(find(UserAccount.class, dto.getUserAccount()));
        subscription.setOffer(find(OfferTemplate.class, dto.getOfferTemplate()));
        subscription.setBillingCycle(find(BillingCycle.class, dto.getBillingCycle()));
        subscription.setSubscriptionDate(new Date());
        subscriptionService.create(subscription);
        if (dto.getProductToInstantiateDto() != null) {
            for (ProductToInstantiateDto productDto : dto.getProductToInstantiateDto()) {
                List<OrderAttribute> attributes = new ArrayList<>();
                for (OrderAttributeDto attributeDto : productDto.getAttributeInstances()) {
                    OrderAttribute attribute = new OrderAttribute();
                    attribute.setAttribute(find(Attribute.class, attributeDto.getOrderAttributeCode()));
                    attribute.setStringValue(attributeDto.getStringValue());
                    attribute.setDoubleValue(attributeDto.getDoubleValue());
                    attribute.setDateValue(attributeDto.getDateValue());
                    attribute.setBooleanValue(attributeDto.getBooleanValue());
                    attributes.add(attribute);
                }
                commercialOrderService.processProduct(subscription, find(Product.class, productDto.getProductCode()), productDto.getQuantity(), attributes, null,
                        productDto.getDeliveryDate());
            }
        }
        return subscription;
    }

    /** Activates a subscription and its service instances at a date. */
    public void activateSubscription(String code, Date activationDate) {
        Subscription subscription = find(Subscription.class, code);
        subscription.setStatus(SubscriptionStatusEnum.ACTIVE);
        subscription.setSubscriptionDate(activationDate);
        for (ServiceInstance serviceInstance : subscription.getServiceInstances()) {
            serviceInstance.setStatus(InstanceStatusEnum.ACTIVE);
        }
        subscriptionService.update(subscription);
    }

    private <T extends BusinessEntity> T find(Class<T> clazz, String code) {
        T entity = businessEntityService.findByEntityClassAndCode(clazz, code);
        if (entity == null) {
            throw new EntityDoesNotExistsException(clazz, code);
        }
        return entity;
    }
}
