package com.ibm.collaboration.realtime.telephony.ui;

import com.ibm.collaboration.realtime.people.Person;
import com.ibm.collaboration.realtime.telephony.EndpointDescriptor;
import com.ibm.collaboration.realtime.telephony.internal.provider.ProviderFactory;
import com.ibm.collaboration.realtime.telephony.internal.provider.ServiceProvider;
import com.ibm.collaboration.realtime.telephony.internal.util.TelephonyCoreUtil;

import java.util.List;

/**
 * Finds the telephony core's service providers for calls and endpoints.
 */
public class ServiceProviderUtil {
	private static final String SIP_TRUNK_PROVIDER = "com.ibm.mediaserver.telephony.conferencing.service.ConferenceService";

	public static ServiceProvider getProvider(String providerId, String communityId) {
		// Without a community the provider is looked up among all of them.
		if (communityId == null) {
			return ProviderFactory.getInstance().createServiceProviderManager().getProvider(providerId);
		}
		return ProviderFactory.getInstance().createServiceProviderManager().getProvider(providerId, communityId);
	}

	public static ServiceProvider getServiceProvider(String providerId, String communityId) {
		return getProvider(providerId, communityId);
	}

	public static String getAudioServiceProviderId(EndpointDescriptor endpoint) {
		return getServiceProviderId(endpoint, "audio", null);
	}

	public static String getVideoServiceProviderId(EndpointDescriptor endpoint) {
		return getServiceProviderId(endpoint, "video", null);
	}

	/**
	 * @return the first provider with the capability ("audio", "video", or
	 *         "telephone" for telephone numbers) that can reach the endpoint,
	 *         else the first with the capability, else null
	 */
	static String getServiceProviderId(EndpointDescriptor endpoint, String capability, String communityId) {
		List<ServiceProvider> providers = communityId == null
				? ProviderFactory.getInstance().createServiceProviderManager().getProviders()
				: ProviderFactory.getInstance().createServiceProviderManager().getProviders(communityId);
		String first = null;
		for (ServiceProvider provider : providers) {
			// "telephone" means tel URI support, not a capability by that name.
			if ("telephone".equals(capability) ? provider.isTelUriSupported()
					: provider.isCapabilitySupported(capability)) {
				// With no endpoint the first provider with the capability wins.
				if (endpoint == null || canReach(provider, endpoint)) {
					return provider.getId();
				}
				// Kept as the fallback when no capable provider can reach the endpoint.
				if (first == null) {
					first = provider.getId();
				}
			}
		}
		return first;
	}

	private static boolean canReach(ServiceProvider provider, EndpointDescriptor endpoint) {
		String uri = endpoint.getAddressUri();
		// A computer endpoint, or one without a URI, counts as reachable by any provider.
		return endpoint.isComputer() || uri == null
				|| (provider.isTelUriSupported() && TelephonyCoreUtil.isTelUri(uri))
				|| (provider.isSipUriSupported() && TelephonyCoreUtil.isSipUri(uri))
				|| (provider.isH323UriSupported() && TelephonyCoreUtil.isH323Uri(uri));
	}

	/**
	 * @return true if the call goes through the SIP trunk provider to SIP contacts only
	 */
	public static boolean isSIPTrunkCall(String providerId, Person[] callees) {
		if (!SIP_TRUNK_PROVIDER.equals(providerId)) {
			return false;
		}
		for (Person callee : callees) {
			// A callee counts as a SIP contact when its display name starts with "sip"; with no
			// callees the provider id alone decides.
			if (!callee.getDisplayName().startsWith("sip")) {
				return false;
			}
		}
		return true;
	}

	/**
	 * @return true if a provider other than the core's own is there
	 *         (with telephone number support, if asked)
	 */
	public static boolean isThirdPartyProviderAvailable(boolean telephoneOnly) {
		for (ServiceProvider provider : ProviderFactory.getInstance().createServiceProviderManager().getProviders()) {
			// Providers under the core's own prefix are not third party.
			if (!provider.getId().startsWith(TelephonyCallHandler.INTERNAL_SERVICE_PROVIDER_PREFIX)
					&& (!telephoneOnly || provider.isTelUriSupported())) {
				return true;
			}
		}
		return false;
	}
}
