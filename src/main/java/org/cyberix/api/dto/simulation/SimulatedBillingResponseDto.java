package org.cyberix.api.dto.simulation;

import java.math.BigDecimal;

import lombok.Data;

/**
 * The simulated billing of one period: the dates of its operations (yyyy-MM-dd), their prorated quantity and
 * amounts, the creation date and a status (all_data, partial_data, err_date, no_data).
 */
@Data
public class SimulatedBillingResponseDto {

    /**
     * A Long, while PeriodDto sends periodId as a String.
     */
    private Long periodId;

    /**
     * The dates are strings in yyyy-MM-dd, not Date objects.
     */
    private String minSimulatedOpeartionDate;

    private String maxSimulatedOpeartionDate;

    private BigDecimal quantity;

    private BigDecimal amountWithoutTax;

    private BigDecimal amountWithTax;

    private String status;

    private String creationDate;
}
