package org.cyberix.api.dto.chequeEnergie;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The answer of a cheque energie check: its status and message.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ChequeEnergieActionStatus {

	/**
	 * Only SUCCESS or FAILED, as defined by ChequeEnergieStatusEnum.
	 */
	private ChequeEnergieStatusEnum status;

	private String message;
}
