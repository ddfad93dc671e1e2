/*
 * Exercises the endpoint manager: which devices it offers, which it prefers, how location rules
 * pick the preferred and alternate device, and how the settings survive a logout. The tests share
 * one logged-in community and run in name order. Each starts from the endpoints, rules and
 * preferred keys the earlier ones left. A listener counts the manager's events so loginAndLoad can
 * wait until a login has finished loading the settings.
 */
package com.ibm.collaboration.realtime.telephony.ui.endpoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.ibm.collaboration.realtime.im.community.CommunityUtil;
import com.ibm.collaboration.realtime.telephony.CallFactory;
import com.ibm.collaboration.realtime.telephony.EndpointDescriptor;
import com.ibm.collaboration.realtime.telephony.event.IncomingCallEvent;
import com.ibm.collaboration.realtime.telephony.internal.CallManagerImpl;
import com.ibm.collaboration.realtime.telephony.internal.RemoteParties;
import com.ibm.collaboration.realtime.telephony.ui.HostTestSupport;
import com.ibm.collaboration.realtime.telephony.ui.TelephonyUIPlugin;
import com.ibm.collaboration.realtime.telephony.ui.actions.PreferredDevicesAction;

/** The tests build on each other's endpoints, in name order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EndpointManagerTest {
	private static final String C1 = "c1";
	private static final String TEL = "tel.provider";
	private static final String SOFTPHONE = "com.ibm.mediaserver.telephony.conferencing.service.ConferenceService";
	private static final String COMPUTER = "com.ibm.collaboration.realtime.telephony.softphone.Computer";
	/**
	 * Every event from EndpointManager adds one, and loginAndLoad waits for this count to rise.
	 */
	private static final AtomicInteger saves = new AtomicInteger();

	@BeforeClass
	public static void loginWithServices() throws Exception {
		HostTestSupport.start();
		EndpointManager.addEventListener(e -> saves.incrementAndGet());
		CommunityUtil.createCommunity(C1, "me", "Me", true);
		loginAndLoad();
	}

	/** Logs in, brings the services up and waits until the settings are loaded (and saved). */
	private static void loginAndLoad() {
		// The count is taken before login so only events that follow this login end the wait; if
		// none comes within five seconds the assertion fails.
		int before = saves.get();
		CommunityUtil.login(C1);
		RemoteParties.serviceAvailable("typeTelephony", TEL, C1);
		RemoteParties.serviceAvailable("typeSoftphone", SOFTPHONE, C1);
		assertTrue("settings loaded", HostTestSupport.waitFor(() -> saves.get() > before, 5000));
	}

	/**
	 * Builds and registers an endpoint whose display value drops the four-character scheme, so
	 * "tel:+15551000" shows as "+15551000"; only the COMPUTER key is marked as computer and video
	 * device.
	 */
	private static EndpointDescriptor add(String key, String uri, boolean telephone, boolean userDefined) {
		EndpointDescriptor e = CallFactory.getInstance().createEndpointDescriptor(key);
		e.setAddressUri(uri);
		e.setDisplayValue(uri.substring(4));
		e.setIsTelephone(telephone);
		e.setIsUserDefined(userDefined);
		e.setIsComputer(COMPUTER.equals(key));
		e.setIsVideoDevice(COMPUTER.equals(key));
		EndpointManager.addEndpoint(e);
		return e;
	}

	@Test
	public void a_softphoneComingBackMakesTheComputerAvailableAndPreferred() {
		add(COMPUTER, "sip:me@c1", false, false);
		add("office", "tel:+15551000", true, true);
		// Office is made preferred and saved first, so the computer becoming preferred below
		// follows from the softphone coming back.
		EndpointManager.setPreferredEndpoint("office", null);
		EndpointManager.saveSettings(true, 0);

		RemoteParties.serviceUnavailable("typeSoftphone", SOFTPHONE, C1);
		assertFalse(EndpointManager.isComputerAvailable());
		RemoteParties.serviceAvailable("typeSoftphone", SOFTPHONE, C1);
		assertTrue(EndpointManager.isComputerAvailable());
		assertEquals(COMPUTER, EndpointManager.getPreferredEndpointKey());
	}

	@Test
	public void b_endpointsRuleAndPreferredKeysComeBackFromTheSettingsFile() {
		// Sets every kind of field the settings file keeps: labels, a description, a no-answer
		// time, a user-defined sip endpoint, a voicemail number, a rule, and the preferred and
		// alternate keys.
		add(COMPUTER, "sip:me@c1", false, false).setLabel("Computer");
		EndpointDescriptor office = add("office", "tel:+15551000", true, true);
		office.setLabel("Office");
		office.setDescription("desk phone");
		office.setNoAnswerSeconds(20);
		add("desk", "sip:desk@c1", false, true);
		EndpointDescriptor vm = add("vm", "tel:+15559999", true, false);
		vm.setIsVoicemailDevice(true);
		EndpointManager.addCondition(new EndpointCondition("r1", "home", "desk", "office"));
		EndpointManager.setPreferredEndpoint("office", COMPUTER, true);
		EndpointManager.saveSettings(true, 0);
		// Snapshot taken after saving, to compare with what the next login loads.
		String saved = describe();

		CommunityUtil.logout(C1);
		// Logging out must empty the manager, so everything seen after the next login was loaded
		// again.
		assertEquals(0, EndpointManager.getEndpointCount());
		// The server keeps only the endpoint it provides; the others must come from the file.
		CallManagerImpl.getInstance().saveEndpoints(List.of(vm));
		loginAndLoad();
		assertEquals(saved, describe());
	}

	/**
	 * One line per endpoint with all its fields, then the rules and the preferred and alternate
	 * keys, so two snapshots are equal only if all of these match.
	 */
	private static String describe() {
		StringBuilder sb = new StringBuilder();
		for (EndpointDescriptor e : EndpointManager.getEndpoints()) {
			sb.append(String.join(",", e.getKey(), e.getAddressUri(), e.getLabel(), e.getDisplayValue(),
					e.getDescription(), e.isTelephone() + "" + e.isUserDefined() + e.isVideoDevice()
							+ e.isVoicemailDevice() + e.isComputer() + e.getNoAnswerSeconds())).append('\n');
		}
		return sb.append(EndpointManager.getConditions()).append(EndpointManager.getPreferredEndpointKey())
				.append(',').append(EndpointManager.getAlternateEndpointKey()).toString();
	}

	@Test
	public void c_removingAnEndpointARuleUsesDropsTheAlternateOrTheRule() {
		add("lab1", "tel:+15552001", true, true);
		add("lab2", "tel:+15552002", true, true);
		EndpointManager.addCondition(new EndpointCondition("r2", "lab", "lab1", "lab2"));
		// Cleared so only the dialogs from the two removals are counted.
		HostTestSupport.dialogs.clear();

		// Removing the rule's alternate keeps the rule with a null alternate, written as
		// "r2%lab%lab1%null". Removing its preferred device then drops the rule, while rule r1
		// from the earlier test stays.
		EndpointManager.removeEndpoint("lab2");
		EndpointManager.saveSettings(false, 0);
		assertEquals("r2%lab%lab1%null", EndpointManager.getCondition("r2").toString());
		EndpointManager.removeEndpoint("lab1");
		EndpointManager.saveSettings(false, 0);
		assertNull(EndpointManager.getCondition("r2"));
		assertEquals("r1%home%desk%office", EndpointManager.getCondition("r1").toString());
		HostTestSupport.waitFor(() -> HostTestSupport.dialogs.size() == 2, 3000);
		// Each removal of an endpoint that a rule used gives one "Preferred devices" dialog.
		assertEquals(List.of("Preferred devices", "Preferred devices"), HostTestSupport.dialogs);
	}

	@Test
	public void d_incomingCallsUseTheEndpointsTheProviderCanReach() {
		// Office is still preferred from the earlier tests, and the endpoints left are the
		// computer, office, desk and vm.
		assertEquals("office", EndpointManager.getPreferredEndpointKey());
		// The community's audio provider is the softphone, which reaches sip addresses only.
		IncomingCallEvent audio = incoming(false, false, null);
		EndpointDescriptor computer = EndpointManager.getComputerEndpoint();
		// For an audio call the computer comes first and desk is the only other offer; office and
		// vm are telephone numbers.
		assertEquals(computer, EndpointManager.getFirstEndpoint(audio));
		assertEquals(List.of(computer, EndpointManager.getEndpoint("desk")),
				EndpointManager.getAlternateEndpoints(audio, computer));
		// Only video devices are offered for video; a lone first endpoint leaves no choice.
		assertEquals(List.of(), EndpointManager.getAlternateEndpoints(incoming(true, false, null), computer));
		// A telephone call goes by the community's telephony provider, which reaches numbers only: the
		// preferred one, or the one called; voicemail is never offered, so no choice is left.
		assertEquals("office", EndpointManager.getFirstEndpoint(incoming(false, true, null)).getKey());
		IncomingCallEvent phone = incoming(false, true, "tel:+15551000");
		EndpointDescriptor office = EndpointManager.getFirstEndpoint(phone);
		assertEquals("office", office.getKey());
		assertEquals(List.of(), EndpointManager.getAlternateEndpoints(phone, office));
		assertEquals("vm", EndpointManager.getVoicemailEndpoint().getKey());
	}

	@Test
	public void e_ruleForTheCurrentLocationSetsPreferredAndAlternate() {
		// Location "home" matches rule r1, so desk becomes preferred and office alternate, and
		// updatePreferredEndpoint must return true.
		TelephonyUIPlugin.getDefault().setProperty(EndpointCondition.LOCATION_PROPERTY, "home");
		assertTrue(EndpointManager.updatePreferredEndpoint());
		assertEquals("desk", EndpointManager.getPreferredEndpointKey());
		assertEquals("office", EndpointManager.getAlternateEndpointKey());
	}

	@Test
	public void f_preferredDeviceButtonSkipsVoicemail() {
		PreferredDevicesAction button = new PreferredDevicesAction();
		// Four presses, one for each endpoint left (computer, office, desk, vm), so a press that
		// lands on voicemail would be seen.
		for (int i = 0; i < 4; i++) {
			button.run();
			assertFalse("voicemail preferred", EndpointManager.getPreferredEndpoint().isVoicemailDevice());
		}
	}

	/**
	 * An incoming call with id "call-x" from alice in this community, with the given video and
	 * telephone flags, the address that was called and an empty list.
	 */
	private static IncomingCallEvent incoming(boolean video, boolean telephone, String calledUri) {
		return new IncomingCallEvent("incomingCall", "call-x", "alice", C1, "Alice", video, telephone, calledUri,
				List.of());
	}
}
