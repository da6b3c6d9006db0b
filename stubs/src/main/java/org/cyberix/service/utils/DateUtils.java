// Stand-in of the platform's date helpers of package service.utils.
package org.cyberix.service.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtils {

    public static final String DATE_TIME_PATTERN = "yyyy-MM-dd'T'HH:mm:ss";
    public static final String DATE_TIME_MS_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSS";

    /** The date written with a pattern; null for no date. */
    public static String formatDateWithPattern(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    /** The same instant one day later. */
    public static Date addDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        return calendar.getTime();
    }
}
