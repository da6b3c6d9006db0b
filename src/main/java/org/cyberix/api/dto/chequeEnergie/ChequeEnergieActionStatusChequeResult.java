package org.cyberix.api.dto.chequeEnergie;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The answer of a cheque energie check that is only a result code.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ChequeEnergieActionStatusChequeResult {

	/**
	 * Holds the result code alone, without the couples list.
	 */
	private String result;
}
