package org.cyberix.util;

/**
 * Class to store app version.
 */
@SuppressWarnings("squid:S1176") //Suppress javadoc warning
public final class Version {
    /**
     * Build timestamp in ISO-8601 UTC form, with a trailing Z.
     */
    public static final String build_time = "2026-10-29T00:35:24Z";
    public static final String appVersion = "19.0.0-SNAPSHOT";
    public static final String buildNumber = "0e5fc928cdac62ed5d853ab40e6f0f8c63238fe9";
}
