package org.cyberix.util;

/**
 * Contains build time, version and buildNumber
 */
@SuppressWarnings("squid:S1118")
public final class Version
{
	/**
	 * Compile-time constants get inlined into callers, so changing these requires recompiling
	 * dependent classes.
	 */
	public static final String build_time = "2023-08-23T10:43:36Z";
	public static final String appVersion = "14.0.8-540-4a260f1";
	public static final String buildNumber = "c38f025f40a9eebe7e84bd31caf7d433fe2e4aef";

}
