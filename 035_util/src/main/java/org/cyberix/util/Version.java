package org.cyberix.util;

/**
 * Build and version information.
 */
public final class Version {
    /**
     * Compile-time constants get inlined into callers, so recompile dependents after changing
     * these.
     */
    public final static String build_time = "2022-02-07T10:43:01Z";
    public final static String appVersion = "11.1.0-382";
    public final static String buildNumber = "8a87af8a6ac772a6c9c199d41d249602d978f343";
}
