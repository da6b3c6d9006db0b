package org.cyberix.dto.terminalreport;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * A terminal of a reported sale.
 */
@Data
@Accessors(chain = true)
public class ReportTerminalRequestDTO {
    private String serialNumber;
    private String productNumber;
}
