// Stand-in for the telephony core's address of a call party: its community.
package com.ibm.collaboration.realtime.telephony;

public class Address {
	private final String communityId;

	public Address(String communityId) {
		this.communityId = communityId;
	}

	public String getCommunityId() {
		return communityId;
	}
}
