package org.cyberix.util;

/**
 * A class containing build information aspects of a particular Cyberix build.
 */
public final class Version {
    
    /**
     * Compile-time constants are inlined into callers, so recompile them after edits.
     */
    public static final String buildNumber = "3c32d34398f1c87cad78d50d210226d300ac5822";

    public static final String appVersion = "18.3.0-SNAPSHOT";

    public static final String build_time = "2026-10-09T08:53:23Z";

}
