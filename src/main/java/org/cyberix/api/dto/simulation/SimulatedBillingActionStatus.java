package org.cyberix.api.dto.simulation;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The answer of a simulated billing request: its status, a message and one line per period.
 */
@Data
@NoArgsConstructor
public class SimulatedBillingActionStatus {

    private SimulatedBillingStatusEnum status;

    private String message;

    private List<SimulatedBillingResponseDto> data;

    /**
     * Leaves data null; set it separately when there are per-period results.
     */
    public SimulatedBillingActionStatus(SimulatedBillingStatusEnum status, String message) {
        this.status = status;
        this.message = message;
    }
}
