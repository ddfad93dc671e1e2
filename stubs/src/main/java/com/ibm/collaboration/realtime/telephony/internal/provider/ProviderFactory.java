// Stand-in for the telephony core's provider factory: hands out the provider registry.
package com.ibm.collaboration.realtime.telephony.internal.provider;

public final class ProviderFactory {
	private static final ProviderFactory INSTANCE = new ProviderFactory();

	private ProviderFactory() {
	}

	public static ProviderFactory getInstance() {
		return INSTANCE;
	}

	public ServiceProviderManager createServiceProviderManager() {
		return ServiceProviderManager.INSTANCE;
	}
}
