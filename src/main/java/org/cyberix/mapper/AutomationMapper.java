/*
 * Converts incoming automation account and subscription data into the platform's account hierarchy
 * and subscription request DTOs, and turns order attribute DTOs back into order attribute
 * entities. buildAccountCode produces the shared key: accountDtoToHierarchyDto uses it as customer
 * code and email, and AutomationService uses it to find the user account again.
 * toSubscriptionsDtoCore builds one request per subscription, carrying its products and their
 * attribute DTOs. instantiateOrderAttribute is called later, once per attribute, after that
 * attribute has been looked up by its code.
 */
package org.cyberix.mapper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.cyberix.api.dto.account.AccountHierarchyDto;
import org.cyberix.api.dto.billing.SubscriptionAndProductsToInstantiateDto;
import org.cyberix.api.dto.billing.SubscriptionDto;
import org.cyberix.api.dto.cpq.OrderAttributeDto;
import org.cyberix.api.dto.cpq.ProductToInstantiateDto;
import org.cyberix.api.exception.EntityDoesNotExistsException;
import org.cyberix.dto.automation.AccountDTO;
import org.cyberix.dto.automation.PriceCondDTO;
import org.cyberix.dto.automation.ServiceDTO;
import org.cyberix.dto.automation.SubscriptionDTO;
import org.cyberix.model.cpq.Attribute;
import org.cyberix.model.cpq.commercial.OrderAttribute;

/**
 * All methods are static and keep no state, so the class is used without an instance.
 */
public class AutomationMapper {

    /**
     * Map an AccountDTO object to an AccountHierarchyDto object
     *
     * @param accountDto the {@link AccountDTO}
     * @return AccountHierarchyDto
     */
    public static AccountHierarchyDto accountDtoToHierarchyDto(AccountDTO accountDto) {

        AccountHierarchyDto accountHierarchyDto = new AccountHierarchyDto();
        // The same identifier becomes both the customer code and the local part of the email, e.g.
        // S1_P_B_T gives S1_P_B_T@no-mail.example.
        String identifier = buildAccountCode(accountDto);
        accountHierarchyDto.setCustomerCode(identifier);
        accountHierarchyDto.setCustomerCategoryCode("CLIENT");
        accountHierarchyDto.setSellerCode(accountDto.getSalesOrg());
        accountHierarchyDto.setCurrencyCode(accountDto.getCurrency());
        accountHierarchyDto.setTitleCode("CIE");
        accountHierarchyDto.setLastName("Automation account");
        List<String> taasOffers = List.of("002", "005");
        // One subscription with offer 002 or 005 is enough to pick the TAAS billing cycle for the
        // whole account; an empty subscription list yields false and the plain monthly cycle.
        boolean hasTaasOffer = accountDto.getSubscriptions().stream()
                .anyMatch(subscriptionDTO -> taasOffers.contains(subscriptionDTO.getOffer()));
        if(hasTaasOffer) {
            accountHierarchyDto.setBillingCycleCode("BC_ANDROID_MONTHLY_25TH_TAAS");
        } else {
            accountHierarchyDto.setBillingCycleCode("BC_ANDROID_MONTHLY_25TH");
        }
        accountHierarchyDto.setLanguageCode("ENG");
        accountHierarchyDto.setEmail(identifier + "@no-mail.example");
        accountHierarchyDto.setUsePrefix(false);
        accountHierarchyDto.setTaxCategoryCode("EXEMPTED");
        return accountHierarchyDto;
    }

    /**
     * Joins sales org, payer, bill-to and sold-to with underscores, e.g. S1, P, B and T give
     * S1_P_B_T. String.concat throws NullPointerException on a null part, so all four must be set.
     * AutomationService looks user accounts up by this same code.
     */
    public static String buildAccountCode(AccountDTO accountDto) {
        return accountDto.getSalesOrg()
                .concat("_")
                .concat(accountDto.getPayer())
                .concat("_")
                .concat(accountDto.getBillTo())
                .concat("_")
                .concat(accountDto.getSoldTo());
    }

    /**
     * Transform Subscription individually
     *
     * @param subscriptionDTOList subscription post data list
     * @param userAccountCode user account code
     * @return the list of transformed subscriptions
     */
    public static List<SubscriptionDto> toSubscriptionsDtoCore(List<SubscriptionDTO> subscriptionDTOList, String userAccountCode) {
        List<SubscriptionDto> subscriptions = new ArrayList<>();
        for (SubscriptionDTO subscriptionPostDataDTO : subscriptionDTOList) {
            // The concrete type carries the product list, which
            // AutomationService.instantiateProducts reads back.
            SubscriptionAndProductsToInstantiateDto subscriptionDto = new SubscriptionAndProductsToInstantiateDto();
            subscriptionDto.setOfferTemplate(subscriptionPostDataDTO.getOffer());

            subscriptionDto.setCode(subscriptionPostDataDTO.getSalesDoc());

            // Switching on a String throws NullPointerException when the billing cycle is null.
            // The three listed codes are renamed to their ANDROID variants, e.g. BC_YEARLY_25TH
            // becomes BC_ANDROID_YEARLY_25TH; any other code passes through unchanged.
            switch (subscriptionPostDataDTO.getBillingCycle()) {
                case "BC_MONTHLY_25TH" :
                    subscriptionDto.setBillingCycle("BC_ANDROID_MONTHLY_25TH");
                    break;
                case "BC_QUATERLY_25TH" :
                    subscriptionDto.setBillingCycle("BC_ANDROID_QUATERLY_25TH");
                    break;
                case "BC_YEARLY_25TH" :
                    subscriptionDto.setBillingCycle("BC_ANDROID_YEARLY_25TH");
                    break;
                default:
                    subscriptionDto.setBillingCycle(subscriptionPostDataDTO.getBillingCycle());
            }

            subscriptionDto.setUserAccount(userAccountCode);

            List<ProductToInstantiateDto> productInstancesDto = new ArrayList<>();
            for (ServiceDTO serviceDTO : subscriptionPostDataDTO.getServices()) {
                ProductToInstantiateDto productToInstantiateDto = new ProductToInstantiateDto();

                List<OrderAttributeDto> orderAttributeDtos = new ArrayList<>();
                // Price conditions come first, followed by the price and three fixed attributes.
                // Only the codes are matched later, so the order carries no meaning beyond that.
                for (PriceCondDTO priceCondDTO : serviceDTO.getPriceCond()) {
                    orderAttributeDtos.add(instantiateAttributeInstance(priceCondDTO.getName(), priceCondDTO.getPrice()));
                }

                orderAttributeDtos.add(instantiateAttributeInstance("PRICE", serviceDTO.getPrice()));
                orderAttributeDtos.add(instantiateAttributeInstance("HWCODE", serviceDTO.getHwCode()));
                orderAttributeDtos.add(instantiateAttributeInstance("COMMAND_POST", serviceDTO.getCommandPost()));
                orderAttributeDtos.add(instantiateAttributeInstance("REFUSE_STATUS", serviceDTO.getRefuseStatus()));

                productToInstantiateDto.setAttributeInstances(orderAttributeDtos);
                // Only the integer part of the quantity is kept, so 2.7 becomes 2 before
                // conversion to BigDecimal.
                productToInstantiateDto.setQuantity(BigDecimal.valueOf(serviceDTO.getQuantity().intValue()));

                productToInstantiateDto.setProductCode(serviceDTO.getProduct());
                productInstancesDto.add(productToInstantiateDto);
            }
            subscriptionDto.setProductToInstantiateDto(productInstancesDto);
            subscriptions.add(subscriptionDto);
        }
        return subscriptions;
    }

    /**
     * Builds an attribute DTO with the given code. A String value goes to the string field and a
     * Double to the double field; null or any other type, such as Integer, leaves both unset, so
     * only the code is carried.
     */
    private static OrderAttributeDto instantiateAttributeInstance(String code, Object value) {
        OrderAttributeDto orderAttributeDto = new OrderAttributeDto();
        orderAttributeDto.setOrderAttributeCode(code);
        if (value instanceof String) {
            orderAttributeDto.setStringValue((String) value);
        }
        if (value instanceof Double) {
            orderAttributeDto.setDoubleValue((Double) value);
        }
        return orderAttributeDto;
    }

    /**
     * Copies all four value kinds from the DTO onto a new entity linked to the looked-up
     * attribute. A DTO with a null code yields an empty entity with no attribute. A code whose
     * attribute was not found (attribute null) raises EntityDoesNotExistsException naming that
     * code.
     */
    public static OrderAttribute instantiateOrderAttribute(OrderAttributeDto orderAttributeDto, Attribute attribute){
        OrderAttribute orderAttribute = new OrderAttribute();
        if (orderAttributeDto.getOrderAttributeCode() != null) {
            if(attribute == null) {
                throw new EntityDoesNotExistsException(Attribute.class, orderAttributeDto.getOrderAttributeCode());
            }
            orderAttribute.setAttribute(attribute);
            orderAttribute.setDateValue(orderAttributeDto.getDateValue());
            orderAttribute.setStringValue(orderAttributeDto.getStringValue());
            orderAttribute.setDoubleValue(orderAttributeDto.getDoubleValue());
            orderAttribute.setBooleanValue(orderAttributeDto.getBooleanValue());
        }
        return orderAttribute;
    }
}
