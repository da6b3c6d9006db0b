package org.cyberix.service.ereporting;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Bounds of an e-reporting period: from {@code start} (included) to {@code end} (excluded).
 */
@Getter
@AllArgsConstructor
public class PeriodBounds {

    /**
     * The getters return the Date objects held here, so a caller that changes one changes these
     * bounds.
     */
    private final Date start;

    private final Date end;
}
