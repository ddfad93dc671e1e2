// Stand-in for the host client's own community adapter: keeps whether telephony is allowed.
package com.ibm.collaboration.realtime.imhub;

public class CommunityAdapter {
	private static volatile boolean allowTelephony;

	public static void setAllowTelephony(boolean allow) {
		allowTelephony = allow;
	}

	public static boolean isAllowTelephony() {
		return allowTelephony;
	}
}
