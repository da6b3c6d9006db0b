/*
 * Static date helpers for new-order processing: converting between text and dates with a pattern
 * the caller supplies, picking the earlier of two dates, and building a far-future end date.
 */
package org.cyberix.api.neworder.service;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.cyberix.model.shared.DateUtils;

public final class NewOrderDateHelper {
    /** Date format. */
    public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    /** Parsed with DATE_FORMAT. */
    private static final String DEFAULT_END_DATE   = "9999-12-31 23:59:59";

    private NewOrderDateHelper() {
    }

    /**
     * A new formatter is made on each call; when the text does not match, this parse overload
     * returns null rather than throwing.
     */
    public static Date stringToDate(String date, String format) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format);
        return simpleDateFormat.parse(date, new ParsePosition(0));
    }

    public static String dateToString(Date date, String format) {
        SimpleDateFormat formatDateJour = new SimpleDateFormat(format);
        return formatDateJour.format(date);
    }

    /**
     * Returns date1 only when the comparison gives exactly -1; in every other case, including
     * equal dates, it returns date2.
     */
    public static Date getMinDate(Date date1, Date date2) {
        int dateComp = DateUtils.compare(date1, date2);
        if (dateComp == -1) {
            return date1;
        }
        return date2;
    }

    public static Date getEndDatePeriode() {
        return stringToDate(DEFAULT_END_DATE, DATE_FORMAT);
    }
}
