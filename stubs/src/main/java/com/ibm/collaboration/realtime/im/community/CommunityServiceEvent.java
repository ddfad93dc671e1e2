// Stand-in for the host client's community service event (no members are used).
package com.ibm.collaboration.realtime.im.community;

public class CommunityServiceEvent {
}
