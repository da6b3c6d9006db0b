package org.cyberix.util;

/**
 * Constant strings are inlined into callers; recompile dependents after changing.
 */
public final class Version {
    final public static String build_time = "2026-01-07T07:47:30Z";
    final public static String appVersion = "18.0.0-SNAPSHOT";
    final public static String buildNumber = "0c7dcb3692002a862f179d47d08d9c8a069104ae";
}
