/*
 * Computes a unit price for a wallet operation from a numeric CPQ attribute of its service
 * instance and stores it in the context under "RESULT_VALUE". Two attribute codes are required
 * context parameters and a third is optional. The in-contract code is chosen when the subscription
 * is on tier 1, and the after-contract code otherwise. When a price is found, the chosen code, and
 * the optional revenue code if given, are recorded on the wallet operation.
 */
package org.cyberix.service.script;

import java.util.Map;

import org.apache.tika.utils.StringUtils;
import org.cyberix.admin.exception.BusinessException;
import org.cyberix.api.exception.MissingParameterException;
import org.cyberix.exception.IngenicoBusinessException;
import org.cyberix.model.billing.ServiceInstance;
import org.cyberix.model.billing.WalletOperation;
import org.cyberix.model.cpq.AttributeValue;
import org.cyberix.service.crm.impl.CustomFieldInstanceService;
import org.cyberix.service.subscription.SubscriptionServiceIngenico;

/**
 * Unit price calculation script.
 * Retrieve attribute (depends on subscription tier) from CPQ attributes
 */
public class PricePlanELScript extends Script {
    /**
     * Both services are looked up when the script instance is created, so they are ready before
     * execute runs.
     */
    SubscriptionServiceIngenico subscriptionServiceIngenico = (SubscriptionServiceIngenico) getServiceInterface("SubscriptionServiceIngenico");
    CustomFieldInstanceService customFieldInstanceService = (CustomFieldInstanceService) getServiceInterface("CustomFieldInstanceService");
    /**
     * These are context keys; the values stored under them are the attribute codes to use.
     */
    private static String unitPriceDuringContract = "unitPriceDuringContract";
    private static String unitPriceAfterContract = "unitPriceAfterContract";
    private static String recoRevenueAttribute = "recoRevenueAttribute";

    @Override
    public void execute(Map<String, Object> methodContext) throws BusinessException {
        log.info("Unit price calculation script");
        // Logs every context entry, the wallet operation included, at info level.
        methodContext.forEach((key, value) -> {
            log.info("{}={}",key,value);
        });

        // A blank code for either price stops the script before the wallet operation is read.
        String unitPriceDuringContractAttributeCode = (String) methodContext.get(unitPriceDuringContract);
        if (StringUtils.isBlank(unitPriceDuringContractAttributeCode)) {
            log.error("Missing Parameter {}", unitPriceDuringContract);
            throw new MissingParameterException(unitPriceDuringContract);
        }
        String unitPriceAfterContractAttributeCode = (String) methodContext.get(unitPriceAfterContract);
        if (StringUtils.isBlank(unitPriceAfterContractAttributeCode)) {
            log.error("Missing Parameter {}", unitPriceAfterContract);
            throw new MissingParameterException(unitPriceAfterContract);
        }
        String recoRevenueAttributeCode = (String) methodContext.get(recoRevenueAttribute);
        // Only warned about: the price is still computed, but parameter1 is left unchanged.
        if (StringUtils.isBlank(recoRevenueAttributeCode)) {
            log.warn("Empty Parameter {}", recoRevenueAttribute);
        }
        // The entity must be a WalletOperation, or the cast throws.
        WalletOperation walletOperation = (WalletOperation)methodContext.get("CONTEXT_ENTITY");
        if (walletOperation == null) {
            log.error("WalletOperation not found from context");
            throw new IngenicoBusinessException("WalletOperation not found from context");
        }
        ServiceInstance serviceInstance = walletOperation.getServiceInstance();

        String attributeCode;
        // For example, a tier-1 subscription uses the code given under unitPriceDuringContract.
        if (subscriptionServiceIngenico.isSubscriptionOnTier1(serviceInstance.getSubscription())){
            attributeCode = unitPriceDuringContractAttributeCode;
        }
        else {
            attributeCode = unitPriceAfterContractAttributeCode;
        }
        //retrieve price from service
        Double unitPrice = serviceInstance.getAttributeInstances().stream()
                .filter(ai -> ai.getAttribute().getCode().equals(attributeCode))
                .findFirst().map(AttributeValue::getDoubleValue).orElse(null);
        // The first matching attribute instance wins; with no match the price is null and the
        // wallet operation is left untouched.
        if (unitPrice != null){
            walletOperation.setParameterExtra(attributeCode);
            if (!StringUtils.isBlank(recoRevenueAttributeCode)){
                walletOperation.setParameter1(recoRevenueAttributeCode);
            }
        }
        // Stored even when null.
        methodContext.put("RESULT_VALUE", unitPrice);
    }
}
