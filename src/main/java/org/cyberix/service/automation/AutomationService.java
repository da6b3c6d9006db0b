/*
 * Applies automation data to stored entities. It fills descriptions and the company flag across a
 * user account hierarchy, found by the code from AutomationMapper.buildAccountCode, and it
 * instantiates the products of a subscription request. Product instantiation looks up each product
 * and each attribute by code, converts attributes through
 * AutomationMapper.instantiateOrderAttribute, and hands the result to
 * CommercialOrderService.processProduct. The two account methods run in a container transaction,
 * joining the caller's transaction when one is active.
 */
package org.cyberix.service.automation;

import java.util.List;
import java.util.stream.Collectors;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;

import org.cyberix.api.dto.billing.SubscriptionAndProductsToInstantiateDto;
import org.cyberix.api.dto.cpq.ProductToInstantiateDto;
import org.cyberix.api.exception.EntityDoesNotExistsException;
import org.cyberix.dto.automation.AccountDTO;
import org.cyberix.mapper.AutomationMapper;
import org.cyberix.model.billing.Subscription;
import org.cyberix.model.billing.UserAccount;
import org.cyberix.model.cpq.Attribute;
import org.cyberix.model.cpq.Product;
import org.cyberix.model.cpq.commercial.OrderAttribute;
import org.cyberix.model.cpq.commercial.OrderProduct;
import org.cyberix.service.billing.impl.UserAccountService;
import org.cyberix.service.cpq.AttributeService;
import org.cyberix.service.cpq.ProductService;
import org.cyberix.service.cpq.order.CommercialOrderService;

@Stateless
public class AutomationService {

    @Inject
    private ProductService productService;

    @Inject
    private AttributeService attributeService;

    @Inject
    private UserAccountService userAccountService;

    @Inject
    private CommercialOrderService commercialOrderService;


    /**
     * Set descriptions on UserAccounts
     * @param accountDTO AccountDTO
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public void setDescriptions(AccountDTO accountDTO){
        String code = AutomationMapper.buildAccountCode(accountDTO);
        // The fetch list loads the billing account and customer account with the user account, so
        // the chained getters below reach them. The result is used without a null check, so the
        // account must exist. Sold-to, bill-to and payer descriptions go to the user, billing and
        // customer account levels.
        UserAccount userAccount = userAccountService.findByCode(code, List.of("billingAccount", "billingAccount.customerAccount"));
        userAccount.setDescription(accountDTO.getDescriptionSoldTo());
        userAccount.getBillingAccount().setDescription(accountDTO.getDescriptionBillTo());
        userAccount.getBillingAccount().getCustomerAccount().setDescription(accountDTO.getDescriptionPayer());
    }

    /**
     * copy isCompany flag from title to each hierarchy level
     *
     * @param accountDTO account DTO (contains code for level search)
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public void setIsCompany(AccountDTO accountDTO) {
        String code = AutomationMapper.buildAccountCode(accountDTO);
        UserAccount userAccount = userAccountService.findByCode(code, List.of("billingAccount", "billingAccount.customerAccount", "billingAccount.customerAccount.customer"));

        // Only the user account's own chain up to isCompany is checked, and when any link is null
        // nothing changes. Otherwise the flag from the user account's title is copied to the user
        // account, billing account, customer account and customer.
        if(userAccount != null && userAccount.getName() != null
                && userAccount.getName().getTitle() != null && userAccount.getName().getTitle().getIsCompany() != null) {
            boolean isCompany = userAccount.getName().getTitle().getIsCompany();
            userAccount.setIsCompany(isCompany);
            userAccount.getBillingAccount().setIsCompany(isCompany);
            userAccount.getBillingAccount().getCustomerAccount().setIsCompany(isCompany);
            userAccount.getBillingAccount().getCustomerAccount().getCustomer().setIsCompany(isCompany);
        }
    }

    /**
     * Instantiate products in a subscription
     * @param subscription Subscription
     * @param postData Input data
     */
    public void instantiateProducts(
            Subscription subscription,
            SubscriptionAndProductsToInstantiateDto postData) {

        // A null product list is skipped. Products are processed in list order, and the first
        // missing product or attribute throws and stops the rest.
        if (postData.getProductToInstantiateDto() != null) {
            postData.getProductToInstantiateDto().forEach((productDto) -> processProduct(subscription, productDto));
        }
    }

    private void processProduct(Subscription subscription, ProductToInstantiateDto productDto) {
        Product product = productService.findByCode(productDto.getProductCode());
        if (product == null) {
            throw new EntityDoesNotExistsException(Product.class, productDto.getProductCode());
        }
        // Each attribute DTO's code is looked up and paired with its DTO; the mapper throws when
        // an attribute with a code is not found.
        List<OrderAttribute> orderAttributes = productDto.getAttributeInstances().stream().map((orderAttributeDto) -> {
            Attribute attribute = attributeService.findByCode(orderAttributeDto.getOrderAttributeCode());
            return AutomationMapper.instantiateOrderAttribute(orderAttributeDto, attribute);
        }).collect(Collectors.toList());

        // No parent order product is passed. The delivery date is taken as it stands in the DTO,
        // and AutomationMapper.toSubscriptionsDtoCore does not set it.
        commercialOrderService.processProduct(subscription, product, productDto.getQuantity(), orderAttributes, (OrderProduct) null, productDto.getDeliveryDate());
    }

}
