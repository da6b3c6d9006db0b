/*
 * Validates an automation request before it is used, failing fast. Fields are checked from the
 * account header down through each subscription and its services. The first missing field raises
 * an IngenicoBusinessException that names it, and later fields are not checked.
 */
package org.cyberix.api.validator;

import java.util.List;

import org.cyberix.dto.automation.AccountDTO;
import org.cyberix.dto.automation.ServiceDTO;
import org.cyberix.dto.automation.SubscriptionDTO;
import org.cyberix.exception.IngenicoBusinessException;

/**
 * Checks that an automation payload holds what the account hierarchy and subscriptions are built from.
 */
public class AutomationValidator {

    /**
     * Holds no state; the constructor is private, so the class is used only through its static
     * method.
     */
    private AutomationValidator() {
    }

    public static void validateRequestDTO(AccountDTO accountDTO) throws IngenicoBusinessException {
        if (accountDTO == null) {
            throw new IngenicoBusinessException("The request is empty");
        }
        require(accountDTO.getSalesOrg(), "salesOrg");
        require(accountDTO.getPayer(), "payer");
        require(accountDTO.getBillTo(), "billTo");
        require(accountDTO.getSoldTo(), "soldTo");
        require(accountDTO.getCurrency(), "currency");
        // The list must be non-empty before the loop, so a request with no subscriptions is
        // refused rather than passing with nothing to check.
        requireList(accountDTO.getSubscriptions(), "subscriptions");
        for (SubscriptionDTO subscription : accountDTO.getSubscriptions()) {
            require(subscription.getSalesDoc(), "salesDoc");
            require(subscription.getOffer(), "offer");
            require(subscription.getBillingCycle(), "billingCycle");
            requireList(subscription.getServices(), "services");
            for (ServiceDTO service : subscription.getServices()) {
                require(service.getProduct(), "product");
                require(service.getQuantity(), "quantity");
                require(service.getCommandPost(), "commandPost");
                require(service.getHwCode(), "HWCode");
                require(service.getPriceCond(), "priceCond");
            }
        }
    }

    /**
     * Any type is accepted and tested through its text: it fails when null or when toString() is
     * empty or only whitespace, so "   " fails.
     */
    private static void require(Object value, String field) throws IngenicoBusinessException {
        if (value == null || value.toString().isBlank()) {
            throw new IngenicoBusinessException("The field " + field + " is mandatory");
        }
    }

    private static void requireList(List<?> values, String field) throws IngenicoBusinessException {
        if (values == null || values.isEmpty()) {
            throw new IngenicoBusinessException("The field " + field + " is mandatory");
        }
    }
}
