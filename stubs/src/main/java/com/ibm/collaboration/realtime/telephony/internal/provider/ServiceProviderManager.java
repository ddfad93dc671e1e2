// Stand-in for the telephony core's registry of the service providers available per community.
package com.ibm.collaboration.realtime.telephony.internal.provider;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ServiceProviderManager {
	static final ServiceProviderManager INSTANCE = new ServiceProviderManager();
	private final List<ServiceProvider> providers = new CopyOnWriteArrayList<>();

	private ServiceProviderManager() {
	}

	/** The first provider with this id, in any community. */
	public ServiceProvider getProvider(String providerId) {
		return find(providerId, null);
	}

	public ServiceProvider getProvider(String providerId, String communityId) {
		return communityId == null ? null : find(providerId, communityId);
	}

	public List<ServiceProvider> getProviders(String communityId) {
		List<ServiceProvider> list = new ArrayList<>();
		for (ServiceProvider p : providers) {
			if (p.getCommunityId().equals(communityId)) {
				list.add(p);
			}
		}
		return list;
	}

	public List<ServiceProvider> getProviders() {
		return new ArrayList<>(providers);
	}

	/** A service of the provider became available in the community. */
	public synchronized void serviceAvailable(String serviceType, String providerId, String communityId) {
		ServiceProvider p = find(providerId, communityId);
		if (p == null) {
			p = new ServiceProvider(providerId, communityId);
			providers.add(p);
		}
		p.serviceTypes.add(serviceType);
	}

	/** The provider is dropped once none of its services is left. */
	public synchronized void serviceUnavailable(String serviceType, String providerId, String communityId) {
		ServiceProvider p = find(providerId, communityId);
		if (p != null && p.serviceTypes.remove(serviceType) && p.serviceTypes.isEmpty()) {
			providers.remove(p);
		}
	}

	private ServiceProvider find(String providerId, String communityId) {
		for (ServiceProvider p : providers) {
			if (p.getId().equals(providerId) && (communityId == null || p.getCommunityId().equals(communityId))) {
				return p;
			}
		}
		return null;
	}
}
