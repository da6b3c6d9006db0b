package org.cyberix.api.rest.automation;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.cyberix.api.dto.ActionStatus;
import org.cyberix.api.rest.IBaseRs;
import org.cyberix.dto.automation.AccountDTO;

/**
 * Creates or updates an account hierarchy and its subscriptions from an automation payload.
 */
@Path("/automation")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
public interface AutomationRs extends IBaseRs {

    // Takes the whole hierarchy in one call; AutomationValidator.validateRequestDTO lists the
    // fields an AccountDTO must carry.
    @POST
    @Path("/accountHierarchy")
    ActionStatus createOrUpdateHierarchy(AccountDTO accountDTO);
}
