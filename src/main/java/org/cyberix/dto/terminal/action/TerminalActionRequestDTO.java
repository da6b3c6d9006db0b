package org.cyberix.dto.terminal.action;

import java.util.List;

import lombok.Data;

/**
 * Terminals to add to a subscription of a billing account; "true" in isSimulation only simulates it.
 */
@Data
public class TerminalActionRequestDTO {
    private List<String> terminalSerialNumberList;
    private String billingSubscriptionCode;
    private String billingAccountCode;
    /**
     * Held as text, not a Boolean, so a missing value stays null.
     */
    private String isSimulation;
}
