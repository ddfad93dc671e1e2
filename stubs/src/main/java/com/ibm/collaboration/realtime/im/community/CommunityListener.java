// Stand-in for the host client's community listener, created from the communityListener extension point.
package com.ibm.collaboration.realtime.im.community;

public interface CommunityListener {
	void handleCommunityLifecycleEvent(CommunityLifecycleEvent event);

	void handleCommunityLoginEvent(CommunityLoginEvent event);

	void handleCommunityServiceEvent(CommunityServiceEvent event);

	void handleCommunityStatusEvent(CommunityStatusEvent event);
}
