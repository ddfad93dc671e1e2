/*
 * Rings calls into the logged-in test community through the remote-party stubs and checks what the
 * UI does with them: the window's texts, ringing, answering, declining and the rules that keep a
 * telephone call from alerting. Calls that get no window are seen through a global call-event
 * listener, which records redirections and terminations with their target address. A computer
 * endpoint at sip:me@pc and a voicemail endpoint at tel:100 are registered once, and tearDown
 * closes every window and clears the record so that each test starts without calls.
 */
package com.ibm.collaboration.realtime.telephony.ui;

import static org.junit.Assert.*;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.collaboration.realtime.alertmanager.AlertManagerPlugin;
import com.ibm.collaboration.realtime.people.PeopleUtil;
import com.ibm.collaboration.realtime.privacy.PrivacyHelper;
import com.ibm.collaboration.realtime.telephony.CallFactory;
import com.ibm.collaboration.realtime.telephony.EndpointDescriptor;
import com.ibm.collaboration.realtime.telephony.event.CallEvent;
import com.ibm.collaboration.realtime.telephony.event.CallEventListener;
import com.ibm.collaboration.realtime.telephony.internal.CallManagerImpl;
import com.ibm.collaboration.realtime.telephony.internal.RemoteParties;
import com.ibm.collaboration.realtime.telephony.ui.endpoint.EndpointManager;

public class IncomingCallTest {
	private static final String C = CallTestSupport.COMMUNITY;
	/** "type addressUri" of the events of refused calls. */
	private static final List<String> refused = new CopyOnWriteArrayList<String>();

	@BeforeClass
	public static void setUp() throws Exception {
		CallTestSupport.login();
		// Keeps only redirection and termination events, in arrival order, as the refusals the
		// tests compare.
		CallManagerImpl.getInstance().addCallEventListener(new CallEventListener() {
			public void processGlobalCallEvent(CallEvent e) {
				if (e.getEventType().equals("incomingCallRedirected") || e.getEventType().equals("callTerminated")) {
					refused.add(e.getEventType() + " " + e.getAddressUri());
				}
			}

			public void processLocalCallEvent(CallEvent e) {
			}
		});
		EndpointManager.addEndpoint(endpoint("pc", "sip:me@pc", false));
		EndpointManager.addEndpoint(endpoint("vm", "tel:100", true));
	}

	private static EndpointDescriptor endpoint(String key, String uri, boolean voicemail) {
		EndpointDescriptor ep = CallFactory.getInstance().createEndpointDescriptor(key);
		ep.setAddressUri(uri);
		// Voicemail endpoints are telephones and computer endpoints are not, so the two flags are
		// always opposite.
		ep.setIsComputer(!voicemail);
		ep.setIsTelephone(voicemail);
		ep.setIsVoicemailDevice(voicemail);
		return ep;
	}

	@After
	public void tearDown() {
		CallTestSupport.closeAll();
		refused.clear();
	}

	private static boolean ringing(String id) {
		// Either the plug-in's per-call ringing flag or the shared device controller counts, so a
		// ring left in either place fails the check.
		return TelephonyUIPlugin.getDefault().isRinging(id)
				|| CallManagerImpl.getInstance().getAudioVideoDeviceController().isRinging();
	}

	/** Rings a telephone call to the computer endpoint; returns whether its window opened. */
	private static boolean phoneCallShown() {
		String id = RemoteParties.ringUser("bob", C, false, true, "sip:me@pc");
		HostTestSupport.flush();
		return CallWindowHandler.getCallWindow(id) != null;
	}

	@Test
	public void incomingCallRingsAndAnsweringConnectsIt() {
		String id = RemoteParties.ringUser("bob", C, false, false, null);
		CallWindow cw = CallTestSupport.window(id);
		// The list follows the window's child order, so the order of these texts is checked as
		// well.
		assertEquals("[Incoming call, Answer, Decline]", CallTestSupport.texts(cw).toString());
		assertTrue(ringing(id));
		CallTestSupport.press(cw, "Answer");
		assertEquals("[Connected, End call]", CallTestSupport.texts(cw).toString());
		assertFalse(ringing(id));
		assertTrue(CallManagerImpl.getInstance().getCall(id).getLocalParticipant().isConnected());
	}

	@Test
	public void decliningEndsTheCallAndClosesTheWindow() {
		String id = RemoteParties.ringUser("bob", C, false, false, null);
		CallTestSupport.press(CallTestSupport.window(id), "Decline");
		assertNull(CallManagerImpl.getInstance().getCall(id));
		assertNull(CallWindowHandler.getCallWindow(id));
		assertFalse(ringing(id));
	}

	@Test
	public void doNotDisturbSendsPhoneCallsToVoicemailUnlessCallerIsSelective() {
		// Under local status 3 a phone call goes to the voicemail endpoint tel:100 unless the
		// caller is on the selective list.
		PeopleUtil.getLocalPerson(C).setStatus(3);
		try {
			assertFalse(phoneCallShown());
			assertEquals("[incomingCallRedirected tel:100]", refused.toString());
			PrivacyHelper.getInstance().getCombinedSelectiveStatusList().add(PeopleUtil.getPerson("bob", C));
			assertTrue(phoneCallShown());
		} finally {
			// Undone in finally so that later tests see bob off the list and the status back at 1.
			PrivacyHelper.getInstance().getCombinedSelectiveStatusList().remove(PeopleUtil.getPerson("bob", C));
			PeopleUtil.getLocalPerson(C).setStatus(1);
		}
	}

	@Test
	public void withoutPhoneAlertsAPhoneCallToNoKnownDeviceStillOpensItsWindow() {
		AlertManagerPlugin.getDefault().getPreferenceStore().setValue("pref_event_9_not_alert_phone", true);
		try {
			// tel:999 matches neither registered endpoint, and with phone alerts off the window
			// still opens.
			assertNotNull(CallTestSupport.window(RemoteParties.ringUser("bob", C, false, true, "tel:999")));
		} finally {
			AlertManagerPlugin.getDefault().getPreferenceStore().setValue("pref_event_9_not_alert_phone", false);
		}
	}

	@Test
	public void duringACallPhoneCallsGoToBusyThenVoicemailElseAreRejected() {
		TelephonyUIPlugin.getDefault().getPreferenceStore().setValue("enableNoAlertOnCall", true);
		AlertManagerPlugin.getDefault().getPreferenceStore().setValue("pref_event_9_not_alert_on_call", true);
		try {
			// With no other call connected the on-call rules do not apply, so the phone call is
			// still shown.
			assertTrue("no other call", phoneCallShown());
			// Answering ann's call provides the active call for the remaining steps.
			CallTestSupport.press(CallTestSupport.window(RemoteParties.ringUser("ann", C, false, false, null)), "Answer");
			AlertManagerPlugin.getDefault().getPreferenceStore().setValue("pref_event_9_not_alert_on_call", false);
			assertTrue("alert manager preference off", phoneCallShown());
			AlertManagerPlugin.getDefault().getPreferenceStore().setValue("pref_event_9_not_alert_on_call", true);
			TelephonyUIPlugin.getDefault().getPreferenceStore().setValue("busyAddressUri", "tel:200");
			// With both preferences on, a phone call during a call goes to the busy address, then
			// to the voicemail endpoint once no busy address is set, and is ended when neither
			// exists, matching the three recorded events below.
			assertFalse(phoneCallShown());
			TelephonyUIPlugin.getDefault().getPreferenceStore().setValue("busyAddressUri", "");
			assertFalse(phoneCallShown());
			EndpointManager.removeEndpoint("vm");
			assertFalse(phoneCallShown());
			assertEquals("[incomingCallRedirected tel:200, incomingCallRedirected tel:100, callTerminated null]",
					refused.toString());
		} finally {
			// Restores the voicemail endpoint removed above, since endpoints are registered only
			// in setUp.
			EndpointManager.addEndpoint(endpoint("vm", "tel:100", true));
			TelephonyUIPlugin.getDefault().getPreferenceStore().setValue("enableNoAlertOnCall", false);
			AlertManagerPlugin.getDefault().getPreferenceStore().setValue("pref_event_9_not_alert_on_call", false);
		}
	}
}
