// Stand-in for the host client's community: id, local user id, default flag and login state.
package com.ibm.collaboration.realtime.im.community;

public class CommunityInternal {
	private final String id;
	private final String userId;
	private final boolean defaultCommunity;
	private volatile boolean loggedIn;

	CommunityInternal(String id, String userId, boolean defaultCommunity) {
		this.id = id;
		this.userId = userId;
		this.defaultCommunity = defaultCommunity;
	}

	public String getId() {
		return id;
	}

	public String getUserId() {
		return userId;
	}

	public boolean isDefault() {
		return defaultCommunity;
	}

	public boolean isLoggedIn() {
		return loggedIn;
	}

	void setLoggedIn(boolean loggedIn) {
		this.loggedIn = loggedIn;
	}

	@Override
	public String toString() {
		return "Community[" + id + ", user " + userId + (loggedIn ? ", logged in]" : "]");
	}
}
