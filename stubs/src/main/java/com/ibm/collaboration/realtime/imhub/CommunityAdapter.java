// Stand-in for the host client's own community adapter: told whether telephony is allowed.
package com.ibm.collaboration.realtime.imhub;

public class CommunityAdapter {
	public static void setAllowTelephony(boolean allow) {
	}
}
