/*
 * Request body that bundles an event date with decommission, lost and swap lists; decommission and
 * lost share one entry type.
 */
package org.cyberix.dto.terminal.action.declostswap;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class TerminalDecLostSwapRequestDTO {

	String eventDate;

	List<DecomissionListSwapDTO> decomission;

	List<DecomissionListSwapDTO> lost;

	List<DecListSwapDTO> swap;

}
