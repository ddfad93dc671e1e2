// Stand-in for the host client's OS helpers: Linux from os.name; video support from the system property
// "stubs.platformSupportsVideo" (default true).
package com.ibm.collaboration.realtime.util;

public class OSUtils {
	public static boolean isLinux() {
		return System.getProperty("os.name", "").toLowerCase().startsWith("linux");
	}

	public static boolean platformSupportsVideo() {
		return Boolean.parseBoolean(System.getProperty("stubs.platformSupportsVideo", "true"));
	}
}
