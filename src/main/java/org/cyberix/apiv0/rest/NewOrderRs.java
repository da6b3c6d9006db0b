package org.cyberix.apiv0.rest;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Response;

import org.cyberix.api.dto.neworder.NewOrderErrorResponseDto;
import org.cyberix.api.dto.neworder.NewOrderRequestDto;
import org.cyberix.api.dto.neworder.NewOrderResponseDto;
import org.cyberix.apiv0.base.rest.IBaseRs;

/**
 * Energy order - New order endpoint. Creates a new energy order from a raw JSON body.
 *
 * <p>Success: HTTP 200 with the created entities.
 *
 * <p>Error HTTP 400: {@code {"status":"ERR_*","errorCode":"400","reason":"..."}}
 */
@Path("/ve/newOrder")
@Consumes("application/json")
@Produces("application/json")
@Tag(name = "Energy - Order - New order", description = "Energy order creation (replacement of the inbound /inbound/newOrder)")
public interface NewOrderRs extends IBaseRs {

    /**
     * Create a new energy order.
     *
     * @param body raw JSON request body
     * @return a response of status 200 with the created entities, or 400 with the error
     */
    @POST
    @Operation(summary = "Create a new energy order",
            description = "Same payload, same checks, same processing and same responses as the inbound "
                    + "/inbound/newOrder. The whole request is processed in one transaction: on error nothing "
                    + "is persisted and the error body is returned.",
            requestBody = @RequestBody(required = true,
                    content = @Content(mediaType = "application/json",
                            schema = @Schema(implementation = NewOrderRequestDto.class))),
            responses = {
                    @ApiResponse(responseCode = "200", description = "Order created",
                            content = @Content(mediaType = "application/json",
                                    schema = @Schema(implementation = NewOrderResponseDto.class))),
                    @ApiResponse(responseCode = "400", description = "Missing or invalid data, or processing error",
                            content = @Content(mediaType = "application/json",
                                    schema = @Schema(implementation = NewOrderErrorResponseDto.class)))})
    Response createNewOrder(String body);

}
