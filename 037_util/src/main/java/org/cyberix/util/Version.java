package org.cyberix.util;

/**
 * String constants here are inlined into callers; recompile dependents after changing.
 */
public final class Version {

    public final static String build_time = "2024-03-04T13:32:29Z";
    public final static String appVersion = "10.0.0-SNAPSHOT";
    public final static String buildNumber = "500a5dcb6267593fcd60f4a5be05698f77cbe206";
}
