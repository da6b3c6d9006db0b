/*
 * Holds one swap entry: an external reference paired with the old and new serial numbers.
 */
package org.cyberix.dto.terminal.action.declostswap;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class DecListSwapDTO {
	
	private String externalReference;
	
	private String oldSN;
	
	private String newSN;

}
