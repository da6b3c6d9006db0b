package org.cyberix.api;

import jakarta.annotation.Resource;
import jakarta.ejb.SessionContext;
import jakarta.ejb.Stateless;
import jakarta.inject.Inject;

import org.cyberix.api.neworder.service.NewOrderResult;
import org.cyberix.api.neworder.service.NewOrderService;

/**
 * Creates a new energy order in one transaction. The service answers every failure with a 400
 * result instead of an exception, so the transaction is marked for rollback here whenever the
 * answer is not 200: nothing the failed request wrote stays.
 */
@Stateless
public class NewOrderApi {

    private static final int HTTP_OK = 200;

    @Inject
    private NewOrderService newOrderService;

    @Resource
    private SessionContext sessionContext;

    public NewOrderResult createNewOrder(String body) {
        NewOrderResult result = newOrderService.createNewOrder(body);
        if (result.getStatus() != HTTP_OK) {
            // Rollback is marked instead of throwing, so the 400 result still reaches the caller
            // while the container discards the transaction's writes when it ends.
            sessionContext.setRollbackOnly();
        }
        return result;
    }
}
