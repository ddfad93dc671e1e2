// Stand-in for the telephony core's service provider in one community: its services, URI support and participant limits.
package com.ibm.collaboration.realtime.telephony.internal.provider;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class ServiceProvider {
	private final String id;
	private final String communityId;
	/** Service types available: "typeTelephony", "typeSoftphone", "typeAudioVideo". */
	final Set<String> serviceTypes = new CopyOnWriteArraySet<>();

	ServiceProvider(String id, String communityId) {
		this.id = id;
		this.communityId = communityId;
	}

	public String getId() {
		return id;
	}

	public String getCommunityId() {
		return communityId;
	}

	public Set<String> getServiceTypes() {
		return serviceTypes;
	}

	public boolean isTelUriSupported() {
		return serviceTypes.contains("typeTelephony");
	}

	public boolean isSipUriSupported() {
		return serviceTypes.contains("typeSoftphone") || serviceTypes.contains("typeAudioVideo");
	}

	public boolean isH323UriSupported() {
		return serviceTypes.contains("typeAudioVideo");
	}

	public boolean isVideoSupported() {
		return serviceTypes.contains("typeAudioVideo");
	}

	/** "audio" or "video". */
	public boolean isCapabilitySupported(String capability) {
		return "audio".equals(capability) ? isSipUriSupported() : "video".equals(capability) && isVideoSupported();
	}

	/** System property "stubs.provider.maxAudioParticipants", 8 by default. */
	public int getMaximumAudioParticipants() {
		return Integer.getInteger("stubs.provider.maxAudioParticipants", 8);
	}

	/** System property "stubs.provider.maxVideoParticipants", 4 by default. */
	public int getMaximumVideoParticipants() {
		return Integer.getInteger("stubs.provider.maxVideoParticipants", 4);
	}
}
