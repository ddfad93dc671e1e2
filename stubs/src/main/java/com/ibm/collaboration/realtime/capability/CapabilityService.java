// Stand-in for the host client's capability service: the local user's capabilities per community, and listeners.
package com.ibm.collaboration.realtime.capability;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class CapabilityService {
	private final Map<String, Set<String>> capabilities = new HashMap<>();
	private final List<ICapabilityListener> listeners = new CopyOnWriteArrayList<>();

	public void addCapabilityListener(ICapabilityListener listener) {
		listeners.add(listener);
	}

	public synchronized boolean isCapabilitySupported(String capabilityId, String communityId) {
		Set<String> ids = capabilities.get(communityId);
		return ids != null && ids.contains(capabilityId);
	}

	void setCapability(String capabilityId, String communityId, boolean supported) {
		synchronized (this) {
			Set<String> ids = capabilities.computeIfAbsent(communityId, c -> new HashSet<>());
			if (supported ? !ids.add(capabilityId) : !ids.remove(capabilityId)) {
				return;
			}
		}
		CapabilityEvent event = new CapabilityEvent(capabilityId);
		for (ICapabilityListener l : listeners) {
			l.handleCapabilityEvent(event);
		}
	}
}
