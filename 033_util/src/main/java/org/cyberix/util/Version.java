package org.cyberix.util;

/**
 * Compile-time constants are inlined into callers, so dependents need recompiling after changes.
 */
final public class Version {
    public final static String build_time = "2026-09-21T18:16:55Z";
    public final static String appVersion = "16.4.2";
    public final static String buildNumber = "d19a450abdfcba6a5f8f9a11fa8a7d8383243781";
}
