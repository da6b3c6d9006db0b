package org.cyberix.api.dto.simulation;

import java.util.List;

import lombok.Data;

/**
 * A simulated billing request: the subscription, an optional charge and the periods.
 */
@Data
public class SimulatedBillingDto {

    private String subscriptionCode;

    /**
     * Optional per the class doc, so it may be null.
     */
    private String chargeCode;

    /**
     * The answer holds one response line per period.
     */
    private List<PeriodDto> periods;
}
