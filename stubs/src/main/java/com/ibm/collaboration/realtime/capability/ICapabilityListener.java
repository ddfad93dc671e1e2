// Stand-in for the host client's capability listener: told when a capability is registered or unregistered.
package com.ibm.collaboration.realtime.capability;

public interface ICapabilityListener {
	void handleCapabilityEvent(CapabilityEvent event);
}
