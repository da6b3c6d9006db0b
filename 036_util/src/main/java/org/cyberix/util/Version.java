package org.cyberix.util;

/**
 * String constants get inlined into callers; recompile them after changing values.
 */
public final class Version {

    public final static String build_time   = "2022-01-31T17:14:36Z";
    public final static String appVersion   = "9.7.10";
    public final static String buildNumber = "6b126352f66f722a17b661e3e693247229316cff";
}
