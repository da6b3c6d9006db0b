package org.cyberix.dto.terminal;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * The licence of a terminal.
 */
@Data
@Accessors(chain = true)
public class TerminalLicenceDTO {
    /**
     * Setters return this, so calls can be chained.
     */
    private String licenceCode;
}
