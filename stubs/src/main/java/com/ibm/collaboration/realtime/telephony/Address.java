// Stand-in for the telephony core's address of a call party: community, person and device address.
package com.ibm.collaboration.realtime.telephony;

public class Address {
	private final String communityId;
	private final String addressUri;

	public Address(String communityId, String addressUri) {
		this.communityId = communityId;
		this.addressUri = addressUri;
	}

	public String getCommunityId() {
		return communityId;
	}

	public String getAddressUri() {
		return addressUri;
	}
}
