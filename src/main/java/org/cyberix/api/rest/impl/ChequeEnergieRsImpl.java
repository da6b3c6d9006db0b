package org.cyberix.api.rest.impl;

import javax.inject.Inject;
import javax.ws.rs.core.Response;

import org.cyberix.api.ObrotoChequeEnergieApi;
import org.cyberix.api.dto.chequeEnergie.ChequeEnergieDto;
import org.cyberix.api.rest.ChequeEnergieRs;

public class ChequeEnergieRsImpl extends BaseRs implements ChequeEnergieRs {

	@Inject
	private ObrotoChequeEnergieApi obrotoChequeEnergieApi;

	/**
	 * Passes the DTO through unchanged. All checks and status codes are set by
	 * ObrotoChequeEnergieApi.
	 */
	@Override
	public Response getChequeEnergie(ChequeEnergieDto chequeEnergieDto) {
		return obrotoChequeEnergieApi.getChequeEnergie(chequeEnergieDto);
	}

}
