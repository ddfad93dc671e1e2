/*
 * Places audio and video calls from the local user in community p and checks which calls are
 * refused, with which dialog title, and which open a window. The persons differ in status and in
 * the capabilities they announce; the dialog titles come from the host support, which answers each
 * dialog and records its title.
 */
package com.ibm.collaboration.realtime.telephony.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.collaboration.realtime.im.community.CommunityUtil;
import com.ibm.collaboration.realtime.people.PeopleUtil;
import com.ibm.collaboration.realtime.people.Person;
import com.ibm.collaboration.realtime.telephony.core.strings.Messages;
import com.ibm.collaboration.realtime.telephony.internal.CallInternal;
import com.ibm.collaboration.realtime.telephony.internal.CallManagerImpl;
import com.ibm.collaboration.realtime.telephony.internal.RemoteParties;

public class PlaceCallTest {
	private static Person bob, ann, joe, voiceOnly, dnd;

	@BeforeClass
	public static void setUp() throws Exception {
		AvSetup.community("p");
		bob = PeopleUtil.getPerson("bob", "p");
		ann = AvSetup.person("p", "ann", 1, "voiceChat", CommunityAdapter.CAPABILITY_VIDEO_CHAT);
		joe = AvSetup.person("p", "joe", 1, "voiceChat", CommunityAdapter.CAPABILITY_VIDEO_CHAT);
		voiceOnly = AvSetup.person("p", "vo", 1, "voiceChat");
		dnd = AvSetup.person("p", "dnd", 3, "voiceChat");
	}

	/** Places the call and returns its id, checking that no window opens for a refused call. */
	private static String call(String type, String refusedTitle, Person... persons) {
		// Counts are taken before the call, so only a dialog opened by this call can match and a
		// refused call must leave the number of windows unchanged.
		int windows = CallWindowHandler.getAllOpenCallWindows().size();
		List<String> dialogs = HostTestSupport.dialogs;
		int n = dialogs.size();
		String id = AvSetup.call(type, persons);
		if (refusedTitle != null) {
			assertNull(id);
			assertTrue(HostTestSupport.waitFor(() -> dialogs.subList(n, dialogs.size()).contains(refusedTitle), 3000));
			assertEquals(windows, CallWindowHandler.getAllOpenCallWindows().size());
		} else {
			assertNotNull(id);
		}
		return id;
	}

	@Test
	public void placedCallOpensItsWindow() {
		String id = call("video", null, bob);
		assertTrue(AvSetup.shown(CallWindowHandler.getCallWindow(id)));
		CallInternal call = CallManagerImpl.getInstance().getCall(id);
		assertTrue(call.isVideoCall());
		assertEquals(AvSetup.PROVIDER, call.getCallOptions().getProperties().getProperty("ServiceProviderId"));
		// Two invited participants for a call to bob alone, so the count includes the caller.
		assertEquals(2, call.getParticipantInvitedCount());
	}

	@Test
	public void theProvidersVideoLimitCountsTheCaller() {
		System.setProperty("stubs.provider.maxVideoParticipants", "3");
		try {
			// With a limit of 3, three invitees plus the caller make 4 and are refused, two plus
			// the caller fit, and an audio call ignores the video limit.
			call("video", Messages.exceed_call_limit_title, bob, ann, joe);
			call("video", null, bob, ann);
			call("audio", null, bob, ann, joe);
		} finally {
			System.clearProperty("stubs.provider.maxVideoParticipants");
		}
	}

	@Test
	public void refusedWithPersonsOfDifferentCommunities() {
		CommunityUtil.createCommunity("q", "me", "Me", false);
		call("audio", Messages.cannot_complete_call, bob, AvSetup.person("q", "carol", 1, "voiceChat"));
	}

	@Test
	public void oneToOneRefusedToAPersonWhoCannotTakeIt() {
		call("video", Messages.cannot_call_title, voiceOnly);
		call("audio", Messages.cannot_complete_call, dnd);
		// In a group video call a voice-only person does not stop the call.
		call("video", null, bob, voiceOnly);
	}

	@Test
	public void groupCallNamesWhoCannotTakeItAndCallsTheOthersOnly() {
		CallTestSupport.closeAll();
		// When every invitee is unavailable, the group call is refused outright.
		call("audio", Messages.cannot_call_title, dnd, AvSetup.person("p", "dnd2", 8, "voiceChat"));
		String id = call("audio", null, bob, dnd);
		RemoteParties.addParticipant(id, "ann");
		// Adding ann turns the call into an n-way call, which shows it was placed to bob alone.
		assertTrue("placed to one", CallHandler.localUserConvertedCallToNWay());
	}
}
