package org.cyberix.api.dto.chequeEnergie;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A couple to check: champ1 is the subscription code, champ2 the customer code. Equal couples are equal.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class CoupleDTO {

	/**
	 * Lombok equality compares champ1 and champ2, so a Set keeps one entry per distinct pair.
	 */
	private String champ1;

	private String champ2;
}
