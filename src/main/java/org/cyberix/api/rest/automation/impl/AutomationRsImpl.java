/*
 * Exposes one REST operation that creates or updates an account hierarchy and its subscription
 * from an AccountDTO. The payload is logged, validated and then passed to AutomationAPI.
 * Exceptions are not thrown to the caller; they are folded into the returned ActionStatus.
 */
package org.cyberix.api.rest.automation.impl;

import javax.enterprise.context.RequestScoped;
import javax.inject.Inject;
import javax.interceptor.Interceptors;

import org.apache.log4j.Logger;
import org.cyberix.api.AutomationAPI;
import org.cyberix.api.dto.ActionStatus;
import org.cyberix.api.logging.WsRestApiInterceptor;
import org.cyberix.api.rest.automation.AutomationRs;
import org.cyberix.api.rest.impl.BaseRs;
import org.cyberix.api.validator.AutomationValidator;
import org.cyberix.dto.automation.AccountDTO;
import org.cyberix.exception.IngenicoBusinessApiException;
import org.cyberix.exception.IngenicoBusinessException;

/**
 * Implementation of the {@link AutomationRs} interface.
 * It allows to integrate AccountHierarchy details from the request DTO.
 */
@RequestScoped
@Interceptors({ WsRestApiInterceptor.class })
public class AutomationRsImpl extends BaseRs implements AutomationRs {
    private static final Logger log = Logger.getLogger(AutomationRsImpl.class);

    @Inject
    private AutomationAPI automation;

    @Override
    public ActionStatus createOrUpdateHierarchy(AccountDTO accountDTO) {
        ActionStatus actionStatus = new ActionStatus();
        try {
            log.info("Start creation of account hierarchy for received payload: " + accountDTO);
            // Validation runs first, so an invalid payload never reaches AutomationAPI.
            AutomationValidator.validateRequestDTO(accountDTO);
            automation.createOrUpdateAccountHierarchyAndSubscription(accountDTO);
            log.info("End of hierarchy creation");
            actionStatus.setMessage("Account hierarchy created successfully");
        } catch (IngenicoBusinessException e) {
            processException(new IngenicoBusinessApiException(e.getMessage()), actionStatus);
        } catch (Exception e) {
            processException(e, actionStatus);
        }
        return actionStatus;
    }
}
