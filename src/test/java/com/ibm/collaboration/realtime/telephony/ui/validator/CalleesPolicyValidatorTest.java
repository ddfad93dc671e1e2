/*
 * Checks the validator that decides which callees of a call may be called, using people of one
 * community with different statuses and capabilities. A one-to-one call to an offline person is
 * refused with a dialog. A group call goes ahead, with the refused callees listed along with a
 * reason. Telephone calls, calls with the conference service as provider and sip contacts are also
 * covered, and a stub property turns off sip support.
 */
package com.ibm.collaboration.realtime.telephony.ui.validator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.collaboration.realtime.im.community.CommunityUtil;
import com.ibm.collaboration.realtime.people.PeopleUtil;
import com.ibm.collaboration.realtime.people.Person;
import com.ibm.collaboration.realtime.telephony.CallFactory;
import com.ibm.collaboration.realtime.telephony.core.strings.Messages;
import com.ibm.collaboration.realtime.telephony.internal.CallInternal;
import com.ibm.collaboration.realtime.telephony.internal.CallManagerImpl;
import com.ibm.collaboration.realtime.telephony.internal.CallOptionsInternal;
import com.ibm.collaboration.realtime.telephony.internal.CallValidationError;
import com.ibm.collaboration.realtime.telephony.internal.RemoteParties;
import com.ibm.collaboration.realtime.telephony.ui.HostTestSupport;
import com.ibm.collaboration.realtime.telephony.ui.TelephonyUtil;

public class CalleesPolicyValidatorTest {
	private static final String C = "v1";
	/**
	 * Set once in login, and each person has a status the tests rely on: olga is offline, while
	 * dora and eve are refused with the person_to_call_is_dnd_title message.
	 */
	private static Person alice, olga, nova, dora, eve, sip, busy;

	@BeforeClass
	public static void login() throws Exception {
		HostTestSupport.start();
		CommunityUtil.createCommunity(C, "me", "Me", true);
		alice = PeopleUtil.addPerson(C, "alice", "Alice", 1, "voiceChat");
		olga = PeopleUtil.addPerson(C, "olga", "Olga", 0, "voiceChat");
		// Added without "voiceChat", unlike the others, and the tests expect nova to be refused
		// with the no_voice_or_video message.
		nova = PeopleUtil.addPerson(C, "nova", "Nova", 1);
		dora = PeopleUtil.addPerson(C, "dora", "Dora", 3, "voiceChat");
		eve = PeopleUtil.addPerson(C, "eve", "Eve", 8, "voiceChat");
		busy = PeopleUtil.addPerson(C, "busy", "Busy", 6, "voiceChat");
		// Has a sip address as display name and is used to check sip support.
		sip = PeopleUtil.addPerson(C, "sipbob", "sip:bob@example.com", 0);
		CommunityUtil.login(C);
		RemoteParties.serviceAvailable("typeSoftphone", "soft.provider", C);
	}

	@Test
	public void offlineCalleeStopsAOneToOneCallAndIsDroppedFromAGroupCall() {
		HostTestSupport.dialogs.clear();
		// Calling olga alone returns no call id and shows one cannot_complete_call dialog.
		assertNull(TelephonyUtil.getCallListener().call(new Person[] { olga }, "audio"));
		assertTrue(HostTestSupport.waitFor(() -> !HostTestSupport.dialogs.isEmpty(), 3000));
		assertEquals(List.of(Messages.cannot_complete_call), HostTestSupport.dialogs);

		// In a group call olga is dropped while alice stays in the call.
		String callId = TelephonyUtil.getCallListener().call(new Person[] { alice, olga }, "audio");
		assertNotNull(callId);
		CallInternal call = CallManagerImpl.getInstance().getCall(callId);
		assertNotNull(call.getParticipant("alice"));
		assertNull(call.getParticipant("olga"));
	}

	/**
	 * Builds call options for "audio", "video" or "telephone"; anything but telephone is an audio
	 * call, so a video call is an audio call too.
	 */
	private static CallOptionsInternal options(String type, Person... callees) {
		CallOptionsInternal o = CallFactory.getInstance().createCallOptions();
		o.setCallees(callees);
		o.setTelephoneCall("telephone".equals(type));
		o.setAudioCall(!o.isTelephoneCall());
		o.setVideoCall("video".equals(type));
		return o;
	}

	@Test
	public void groupCallMarksCalleesNotCallableWithTheReason() {
		CalleesPolicyValidator v = new CalleesPolicyValidator();
		// The group call is still valid, and the callees it cannot reach are kept in
		// getNotCallable, each with the cannot_call_title title.
		assertTrue(v.validateCall(options("audio", alice, olga, nova, dora, eve)));
		Map<Person, String> reasons = new LinkedHashMap<Person, String>();
		for (Map.Entry<Person, CallValidationError> e : v.getNotCallable().entrySet()) {
			assertEquals(Messages.cannot_call_title, e.getValue().getTitle());
			reasons.put(e.getKey(), e.getValue().getMessage());
		}
		// Alice is callable and must be missing, and map equality ignores the order.
		Map<Person, String> expected = new LinkedHashMap<Person, String>();
		expected.put(olga, Messages.bind(Messages.no_voice_or_video, "Olga"));
		expected.put(nova, Messages.bind(Messages.no_voice_or_video, "Nova"));
		expected.put(dora, Messages.bind(Messages.person_to_call_is_dnd_title, "Dora"));
		expected.put(eve, Messages.bind(Messages.person_to_call_is_dnd_title, "Eve"));
		assertEquals(expected, reasons);
	}

	@Test
	public void sipContactPassesOnlyWhenTheCallManagerSupportsSipUris() {
		assertTrue(new CalleesPolicyValidator().validateCall(options("audio", sip)));
		// Turns off sip URI support in the stub call manager; it is cleared in finally so later
		// tests see it on again.
		System.setProperty("stubs.callManager.sipUri", "false");
		try {
			assertFalse(new CalleesPolicyValidator().validateCall(options("audio", sip)));
		} finally {
			System.clearProperty("stubs.callManager.sipUri");
		}
	}

	@Test
	public void telephoneAndSipTrunkCallsAreNotValidated() {
		CalleesPolicyValidator v = new CalleesPolicyValidator();
		// isValid is true for the audio call and false for the telephone call and for the call
		// sent through the conference service, which the test takes as those calls not being
		// checked.
		assertTrue(v.isValid(options("audio", sip)));
		assertFalse(v.isValid(options("telephone", olga)));
		CallOptionsInternal trunk = options("audio", sip);
		trunk.setServiceProviderId("com.ibm.mediaserver.telephony.conferencing.service.ConferenceService");
		assertFalse(v.isValid(trunk));
	}

	@Test
	public void c2cCallAcceptsTheExtraStatuses() {
		CalleesPolicyValidator v = new CalleesPolicyValidator();
		// busy is refused for an audio call but accepted for a telephone call, while dora stays
		// refused.
		assertFalse(v.validateCall(options("audio", busy)));
		assertTrue(v.validateCall(options("telephone", busy)));
		assertFalse(v.validateCall(options("telephone", dora)));
	}
}
