/*
 * Declares a JSON REST endpoint at /ve/order/modifyOrder that takes a posted order change and
 * answers with an action status.
 */
package org.cyberix.api.rest;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

import org.cyberix.VeModifyOrderDto;
import org.cyberix.api.dto.ActionStatus;

@Path("/ve/order")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public interface ModifySubscriptionRs extends IBaseRs  {


    /**
     * Only POST is mapped, and the JSON body binds to postData.
     */
    @POST
    @Path("/modifyOrder")
    ActionStatus modifyOrder(VeModifyOrderDto postData);
    
}
