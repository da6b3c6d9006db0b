// Stand-in of the platform's string utilities: those of Apache Commons Lang.
package org.cyberix.commons.utils;

public class StringUtils extends org.apache.commons.lang3.StringUtils {

    /** The text cut to a length at most; with indicateTruncated a cut text ends with "...". */
    public static String truncate(String s, int maxLength, boolean indicateTruncated) {
        if (s == null || s.length() <= maxLength) {
            return s;
        }
        return indicateTruncated ? s.substring(0, maxLength - 3) + "..." : s.substring(0, maxLength);
    }
}
