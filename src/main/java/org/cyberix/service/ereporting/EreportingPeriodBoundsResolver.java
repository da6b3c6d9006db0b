package org.cyberix.service.ereporting;

import jakarta.ejb.Stateless;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.Optional;

import org.cyberix.model.ereporting.EreportingVatRegimeEnum;

/**
 * Resolves the e-reporting periods of a VAT regime: periods of the regime's length in months, aligned on January 1st.
 */
@Stateless
public class EreportingPeriodBoundsResolver {

    /**
     * The last period that has ended on a date: the one just before the period that holds the date.
     *
     * @param regime the VAT regime
     * @param date the date
     * @return the period bounds, empty when the regime or the date is missing
     */
    public Optional<PeriodBounds> resolveLastClosedPeriod(EreportingVatRegimeEnum regime, Date date) {
        if (regime == null || date == null) {
            return Optional.empty();
        }
        // The system time zone decides both which day the date falls on and the midnight of each
        // bound.
        ZoneId zone = ZoneId.systemDefault();
        LocalDate day = date.toInstant().atZone(zone).toLocalDate();
        int months = regime.getPeriodMonths();
        // This is the first month of the period that holds the date. For a 3-month regime on 14
        // August: (8 - 1) / 3 * 3 + 1 = 7, so that period starts on 1 July and the last closed one
        // runs from 1 April to 1 July. The periods restart every 1 January.
        LocalDate end = LocalDate.of(day.getYear(), (day.getMonthValue() - 1) / months * months + 1, 1);
        // On a date early in the year the start falls in the previous year. For example, a 1-month
        // regime on 10 January gives 1 December to 1 January.
        LocalDate start = end.minusMonths(months);
        return Optional.of(new PeriodBounds(Date.from(start.atStartOfDay(zone).toInstant()), Date.from(end.atStartOfDay(zone).toInstant())));
    }
}
