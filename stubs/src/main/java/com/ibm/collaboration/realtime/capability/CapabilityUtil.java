// Stand-in for the host client's capability helpers: the capability service and (un)registration.
package com.ibm.collaboration.realtime.capability;

public class CapabilityUtil {
	private static final CapabilityService SERVICE = new CapabilityService();

	public static CapabilityService getCapabilityService() {
		return SERVICE;
	}

	public static void registerCapability(String capabilityId, String value, String pluginId, String communityId) {
		SERVICE.setCapability(capabilityId, communityId, true);
	}

	public static void unregisterCapability(String capabilityId, String communityId) {
		SERVICE.setCapability(capabilityId, communityId, false);
	}
}
