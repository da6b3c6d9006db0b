package org.cyberix.api.dto.chequeEnergie;

import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The answer of a cheque energie check with a result code and the couples found invalid.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ChequeEnergieActionStatusCheque {

	private String result;

	/**
	 * A Set, so couples that Lombok's equals finds equal appear only once.
	 */
	private Set<CoupleDTO> couples;
}
