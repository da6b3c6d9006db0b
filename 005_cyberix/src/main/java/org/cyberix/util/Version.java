package org.cyberix.util;

public final class Version {
    /**
     * Compile-time constants are inlined into callers, so dependent classes need recompiling after
     * changes.
     */
    public final static String build_time = "2024-03-25T16:33:02Z";
    public final static String appVersion = "14.0.16-snapshot-ae3e4d6";
    public final static String buildNumber = "483837e651fb5ec4a2787c61b1a5fc38019e3f59";
}
