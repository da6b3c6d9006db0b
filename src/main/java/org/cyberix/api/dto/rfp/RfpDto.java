package org.cyberix.api.dto.rfp;

import lombok.Data;

/**
 * The changes of a request for proposal: its prospect name and year of supply.
 */
@Data
public class RfpDto {

	private String prospectName;

	/**
	 * An Integer, so a missing supply year stays null rather than 0.
	 */
	private Integer supplyYear;
}
