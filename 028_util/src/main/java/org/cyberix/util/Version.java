package org.cyberix.util;

/**
 * Cyberix version provides information about application version and build number
 */
public final class Version {

    /**
     * Compile-time constants are inlined into callers, so changes need recompiling them.
     */
    public static final String appVersion = "11.1.1-382-ebd5b62";
    public static final String buildNumber = "6ff2a6895ef2dd4c1f91e6d8f52c9f26ec5b21cb";
    public static final String build_time = "2024-06-11T13:06:29Z";

}
