package org.cyberix.util;

/**
 * Build version information of the application.
 *
 */
public final class Version {
    /**
     * Compile-time constants get inlined into callers, so recompile dependents after changing.
     */
    public static final String appVersion = "14.1.18-591-3d448d0"; // example: 14.0.18-7-15c6d0f
    public static final String buildNumber = "bf09ebdd96e9e090483ac914826cefc897e3fb55"; // example: 15c6d0fcf5d9eafb998601312313479063f5a37d;
    public static final String build_time = "2025-06-26T11:30:37Z";
}
