// Stand-in for the host client's community login event: type 1 login, 2 logout.
package com.ibm.collaboration.realtime.im.community;

public class CommunityLoginEvent {
	private final int type;
	private final String communityId;

	public CommunityLoginEvent(int type, String communityId) {
		this.type = type;
		this.communityId = communityId;
	}

	public int getType() {
		return type;
	}

	public String getCommunityId() {
		return communityId;
	}
}
