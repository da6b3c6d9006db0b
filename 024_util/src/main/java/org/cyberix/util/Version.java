package org.cyberix.util;

/**
 * A definition of the application version.
 */
public final class Version {

    /**
     * An application version string
     */
    public static final String appVersion = "14.0.1-600-4112ddb";

    /**
     * Build timestamp
     */
    public static final String build_time = "2023-01-26T10:10:54Z";

    /**
     * Build number
     */
    public static final String buildNumber = "250b0b0917c2ddb0a47e5c1311f549a0c61c45c7";
}
