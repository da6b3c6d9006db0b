package org.cyberix.api.dto.chequeEnergie;

import java.util.List;

import lombok.Data;

/**
 * A cheque energie request: its reference and the couples to check.
 */
@Data
public class ChequeEnergieDto {

	private String reference;

	/**
	 * A List, so duplicate couples are kept here, unlike the Set in the answer.
	 */
	private List<CoupleDTO> couples;
}
