// Stand-in of the platform's date helper.
package org.cyberix.model.shared;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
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

    /** The date at midnight (the server's time zone), or null. */
    public static Date truncateTime(Date date) {
        return date == null ? null : Date.from(day(date).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    /** Whether [from1, to1[ and [from2, to2[ overlap; a null bound is open. */
    public static boolean isPeriodsOverlap(Date from1, Date to1, Date from2, Date to2) {
        return (to2 == null || from1 == null || from1.before(to2)) && (to1 == null || from2 == null || from2.before(to1));
    }

    /** The date plus a number of days (minus when negative); null for a null date. */
    public static Date addDaysToDate(Date date, Integer days) {
        if (date == null) {
            return null;
        }
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(Calendar.DAY_OF_MONTH, days);
        return c.getTime();
    }

    /** The text read with the pattern, null when it is blank or does not match. */
    public static Date parseDateWithPattern(String date, String pattern) {
        if (date == null || date.isBlank()) {
            return null;
        }
        try {
            return new SimpleDateFormat(pattern).parse(date);
        } catch (ParseException e) {
            return null;
        }
    }

    /** -1, 0 or 1 as the first date is before, equal to or after the second; no date (null) comes after every date. */
    public static int compare(Date date1, Date date2) {
        if (date1 == null || date2 == null) {
            return date1 == date2 ? 0 : date1 == null ? 1 : -1;
        }
        return Integer.signum(date1.compareTo(date2));
    }
}
