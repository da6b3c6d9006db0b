package org.cyberix.util;

/**
 * Compile-time constants get inlined into callers; changing them requires recompiling users.
 */
public final class Version {
    public final static String build_time = "2023-12-06T14:22:54Z";
    public final static String appVersion = "10.0.0-SNAPSHOT";
    public final static String buildNumber = "81a69c122318a06f15d1583ca02bbcc434670760";

}
