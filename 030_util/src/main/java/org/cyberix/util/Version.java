package org.cyberix.util;

/**
 * Compile-time constants get inlined into callers, so recompile them after changing.
 */
public final class Version {
    
    public final static String build_time = "2023-11-15T10:57:36Z";
    public final static String appVersion = "10.0.0-SNAPSHOT";
    public final static String buildNumber = "c50b7f88b226783823bb4248544a0b055cd86009"; 
}
