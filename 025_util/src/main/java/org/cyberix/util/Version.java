package org.cyberix.util;

/**
 * Constants get inlined into callers at compile time; recompile dependents after changing them.
 */
public final class Version {

    public static final String appVersion = "17.2.0-SNAPSHOT";
    public static final String buildNumber = "df5c9b67651b5ddcc79d45bfcc428b10dd32defd";
    public static final String build_time = "2025-09-18T08:43:58Z";

}
