// Stand-in for the telephony core's service availability event (type, provider, community).
package com.ibm.collaboration.realtime.telephony.event;

public class ServiceEvent extends CallEvent {
	private final String serviceType;
	private final String providerId;
	private final String communityId;

	public ServiceEvent(String eventType, String serviceType, String providerId, String communityId) {
		super(eventType, null, null);
		this.serviceType = serviceType;
		this.providerId = providerId;
		this.communityId = communityId;
	}

	public String getServiceType() {
		return serviceType;
	}

	public String getProviderId() {
		return providerId;
	}

	public String getCommunityId() {
		return communityId;
	}
}
