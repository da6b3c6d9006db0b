package org.cyberix.mapper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.cyberix.api.dto.account.AccountHierarchyDto;
import org.cyberix.api.dto.billing.SubscriptionAndProductsToInstantiateDto;
import org.cyberix.api.dto.billing.SubscriptionDto;
import org.cyberix.api.dto.cpq.OrderAttributeDto;
import org.cyberix.api.dto.cpq.ProductToInstantiateDto;
import org.cyberix.dto.automation.AccountDTO;
import org.cyberix.dto.automation.ServiceDTO;
import org.cyberix.dto.automation.SubscriptionDTO;

/**
 * Maps automation account and subscription payloads onto the core API DTOs. Every method is static
 * and keeps no state.
 */
public class AutomationMapper {

    /**
     * Builds a customer hierarchy whose customer code is the composite key from getCode. Category,
     * title, billing cycle, language and tax category are fixed here and do not come from the
     * input.
     */
    public static AccountHierarchyDto accountDtoToHierarchyDto(AccountDTO accountDto) {
        AccountHierarchyDto accountHierarchyDto = new AccountHierarchyDto();
        String identifier = getCode(accountDto);
        accountHierarchyDto.setCustomerCode(identifier);
        accountHierarchyDto.setCustomerCategoryCode("CLIENT");
        accountHierarchyDto.setSellerCode(accountDto.getSalesOrg());
        accountHierarchyDto.setCurrencyCode(accountDto.getCurrency());
        accountHierarchyDto.setTitleCode("CIE");
        accountHierarchyDto.setLastName("Automation account");
        accountHierarchyDto.setBillingCycleCode("BC_MONTHLY_25TH");
        accountHierarchyDto.setLanguageCode("ENG");
        accountHierarchyDto.setEmail(identifier + "@existepas.com");
        accountHierarchyDto.setUsePrefix(false);
        accountHierarchyDto.setTaxCategoryCode("EXEMPTED");
        return accountHierarchyDto;
    }

    /**
     * Joins sales org, payer, bill-to and sold-to with "_", for example "S1", "P2", "B3", "T4"
     * give "S1_P2_B3_T4". AutomationService looks user accounts up by this same string, so the
     * order and separator must stay in step with it. A null part throws NullPointerException from
     * concat.
     */
    public static String getCode(AccountDTO accountDto) {
        return accountDto.getSalesOrg().concat("_").concat(accountDto.getPayer()).concat("_").concat(accountDto.getBillTo()).concat("_")
            .concat(accountDto.getSoldTo());
    }

    /**
     * Builds one subscription per input entry, each with one product per service and all of them
     * bound to the same user account code. A null service list throws.
     */
    public static List<SubscriptionDto> toSubscriptionsDtoCore(List<SubscriptionDTO> subscriptionDTOList, String userAccountCode) {
        List<SubscriptionDto> subscriptions = new ArrayList<>();
        for (SubscriptionDTO subscriptionPostDataDTO : subscriptionDTOList) {
            SubscriptionAndProductsToInstantiateDto subscriptionDto = new SubscriptionAndProductsToInstantiateDto();
            subscriptionDto.setOfferTemplate(subscriptionPostDataDTO.getOffer());
            subscriptionDto.setCode(subscriptionPostDataDTO.getSalesDoc());
            subscriptionDto.setBillingCycle(subscriptionPostDataDTO.getBillingCycle());
            subscriptionDto.setUserAccount(userAccountCode);

            List<ProductToInstantiateDto> productInstancesDto = new ArrayList<>();
            for (ServiceDTO serviceDTO : subscriptionPostDataDTO.getServices()) {
                ProductToInstantiateDto productToInstantiateDto = new ProductToInstantiateDto();
                List<OrderAttributeDto> orderAttributeDtos = new ArrayList<>();

                // Attributes that are neither String nor Double, or are null, still produce an
                // entry that carries only the code.
                orderAttributeDtos.add(instantiateAttributeInstance("PRICE", serviceDTO.getPrice()));
                orderAttributeDtos.add(instantiateAttributeInstance("HWCODE", serviceDTO.getHwCode()));
                orderAttributeDtos.add(instantiateAttributeInstance("COMMAND_POST", serviceDTO.getCommandPost()));
                orderAttributeDtos.add(instantiateAttributeInstance("REFUSE_STATUS", serviceDTO.getRefuseStatus()));

                productToInstantiateDto.setAttributeInstances(orderAttributeDtos);
                // intValue drops any fraction before the quantity is rebuilt, so 2.7 becomes 2. A
                // null quantity throws.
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
     * Only String and Double values are copied into the attribute.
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
}
