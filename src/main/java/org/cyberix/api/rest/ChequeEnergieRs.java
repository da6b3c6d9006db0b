/*
 * Declares one JAX-RS endpoint, a POST to /chequeEnergie/, that reads a ChequeEnergieDto from JSON
 * and answers with a JSON Response built by the implementing resource.
 */
package org.cyberix.api.rest;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.cyberix.api.dto.chequeEnergie.ChequeEnergieDto;

/**
 * Checks cheque energie couples (contract code, customer code).
 */
@Path("/chequeEnergie")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
public interface ChequeEnergieRs extends IBaseRs {

	@POST
	@Path("/")
	Response getChequeEnergie(ChequeEnergieDto chequeEnergieDto);
}
