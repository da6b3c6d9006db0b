/*
 * Bridges the JAX-RS interface to the new-order API for each request, with calls passing through
 * WsRestApiInterceptor. The returned result sets both the status code and the body, so error
 * bodies come back as ordinary responses rather than as thrown exceptions.
 */
package org.cyberix.apiv0.rest.impl;

import jakarta.enterprise.context.RequestScoped;
import jakarta.inject.Inject;
import jakarta.interceptor.Interceptors;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.nio.charset.StandardCharsets;

import org.cyberix.api.NewOrderApi;
import org.cyberix.api.base.logging.WsRestApiInterceptor;
import org.cyberix.api.neworder.service.NewOrderResult;
import org.cyberix.apiv0.base.rest.BaseRs;
import org.cyberix.apiv0.rest.NewOrderRs;

/**
 * Endpoint implementation: delegates to {@link NewOrderApi} and returns its status and body as UTF-8 JSON.
 */
@RequestScoped
@Interceptors(WsRestApiInterceptor.class)
public class NewOrderRsImpl extends BaseRs implements NewOrderRs {

    /**
     * Declaring the charset makes the Content-Type header state UTF-8 explicitly, so clients
     * decode non-ASCII customer data correctly.
     */
    private static final MediaType APPLICATION_JSON_UTF8 = MediaType.APPLICATION_JSON_TYPE.withCharset(StandardCharsets.UTF_8.name());

    @Inject
    private NewOrderApi newOrderApi;

    @Override
    public Response createNewOrder(String body) {
        NewOrderResult result = newOrderApi.createNewOrder(body);
        // The body is already a JSON string, so it is sent as the entity without further
        // serialization.
        return Response.status(result.getStatus()).entity(result.getBody()).type(APPLICATION_JSON_UTF8).build();
    }

}
