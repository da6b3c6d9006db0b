package org.cyberix.util;

/**
 * These compile-time constants are inlined into callers, so callers must be recompiled after
 * changes.
 */
public final class Version {
    public static final String appVersion = "12.1.2";
    public static final String buildNumber = "96b3e26bead2225ad43693782e89c4799f49d0e7";
    public static final String build_time = "2022-05-06T15:31:06Z";
}
