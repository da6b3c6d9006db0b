/*
 * Groups serial numbers under one external reference; Lombok's chained accessors let each setter
 * return this.
 */
package org.cyberix.dto.terminal.action.declostswap;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class DecomissionListSwapDTO {

	private String externalReference;

	private List<String> serialNumbers;

}
