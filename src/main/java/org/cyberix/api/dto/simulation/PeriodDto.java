package org.cyberix.api.dto.simulation;

import java.util.Date;

import lombok.Data;

/**
 * A period asked for: its id and its first and last days, both included.
 */
@Data
public class PeriodDto {

    /**
     * A string here, while SimulatedBillingResponseDto carries periodId as a Long.
     */
    private String periodId;

    private Date fromDate;

    private Date toDate;
}
