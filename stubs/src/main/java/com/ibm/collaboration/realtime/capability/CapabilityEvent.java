// Stand-in for the host client's capability event: the capability that was registered or unregistered.
package com.ibm.collaboration.realtime.capability;

public class CapabilityEvent {
	private final String capabilityId;

	public CapabilityEvent(String capabilityId) {
		this.capabilityId = capabilityId;
	}

	public String getCapabilityId() {
		return capabilityId;
	}
}
