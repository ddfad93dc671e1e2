// Stand-in for the host client's platform settings: SUT mode from the system property "stubs.sutEnabled" (default false).
package com.ibm.collaboration.realtime.util;

public class PlatformUtil {
	public static boolean isSutEnabled() {
		return Boolean.getBoolean("stubs.sutEnabled");
	}
}
