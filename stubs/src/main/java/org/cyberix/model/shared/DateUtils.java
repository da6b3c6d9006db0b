// Stand-in of the platform's date helper.
package org.cyberix.model.shared;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Date;

public class DateUtils {

    /** A date as yyyy-MM-dd; null for null. */
    public static String formatAsDate(Date date) {
        return date == null ? null : new SimpleDateFormat("yyyy-MM-dd").format(date);
    }

    /** The number of calendar days from one date to another (negative when to is before from). */
    public static long daysBetween(Date from, Date to) {
        return ChronoUnit.DAYS.between(day(from), day(to));
    }

    private static LocalDate day(Date date) {
        return Instant.ofEpochMilli(date.getTime()).atZone(ZoneId.systemDefault()).toLocalDate();
    }
}
