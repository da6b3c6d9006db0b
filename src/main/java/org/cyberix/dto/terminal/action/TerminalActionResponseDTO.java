package org.cyberix.dto.terminal.action;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The outcome of a terminal action on one serial number.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class TerminalActionResponseDTO {
    /**
     * The no-args constructor allows filling it field by field, and the all-args constructor
     * allows building it in one call.
     */
    private String serialNumber;
    private String subscriptionCode;
    private String status;
}
