// Stand-in for the host client's community lifecycle event (no members are used).
package com.ibm.collaboration.realtime.im.community;

public class CommunityLifecycleEvent {
}
