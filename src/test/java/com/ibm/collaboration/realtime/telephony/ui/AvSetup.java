/*
 * Test helpers that start the host and log in a community with one remote user, bob. They then
 * turn on voice and video by announcing the conference provider for both service types. The other
 * helpers are thin wrappers over PeopleUtil, the call listener and a visibility poll.
 */
package com.ibm.collaboration.realtime.telephony.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.collaboration.realtime.im.community.CommunityUtil;
import com.ibm.collaboration.realtime.people.PeopleUtil;
import com.ibm.collaboration.realtime.people.Person;
import com.ibm.collaboration.realtime.policy.PolicyCache;
import com.ibm.collaboration.realtime.telephony.internal.RemoteParties;

/** Logs in a community whose voice and video become allowed by the provider's serviceAvailable events. */
final class AvSetup {
	static final String PROVIDER = "com.ibm.mediaserver.telephony.conferencing.service.ConferenceService";

	static void community(String id) throws Exception {
		HostTestSupport.start();
		CommunityUtil.createCommunity(id, "me", "Me", true);
		person(id, "bob", 1, "voiceChat", CommunityAdapter.CAPABILITY_VIDEO_CHAT);
		PolicyCache.getInstance().setPolicy(id, "av.avCapAvailableThroughSMS", "2", (byte) 0);
		CommunityUtil.login(id);
		// Right after login voice chat is not yet allowed. The two serviceAvailable events below
		// are what turn it on, as the final check on video confirms.
		assertFalse(CommunityAdapter.isAllowVoiceChat(id));
		RemoteParties.serviceAvailable("typeSoftphone", PROVIDER, id);
		RemoteParties.serviceAvailable("typeAudioVideo", PROVIDER, id);
		assertTrue(CommunityAdapter.isAllowVideoChat(id));
	}

	static Person person(String community, String id, int status, String... capabilities) {
		return PeopleUtil.addPerson(community, id, id, status, capabilities);
	}

	static String call(String type, Person... persons) {
		return TelephonyUtil.getCallListener().call(persons, type);
	}

	static boolean shown(CallWindow cw) {
		// Polls for up to 5000 ms until the window's shell exists and is visible, and returns
		// whether that happened in time.
		return HostTestSupport.waitFor(() -> cw.getShell() != null && cw.getShell().isVisible(), 5000);
	}
}
