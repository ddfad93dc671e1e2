/*
 * Logs communities in and out on the started host and checks what the telephony plug-in derives
 * from that: the voice, video and telephony capabilities, the matching preferences, the enabled
 * state of the buddy-list action and two popup-menu extensions. The tests run in name order and
 * share state: c1 logs in at a and out at d, c2 goes in and out during c, and e logs both in
 * before f drops c2. Policies are set through the policy cache and services through the
 * remote-party stubs.
 */
package com.ibm.collaboration.realtime.telephony.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.ibm.collaboration.realtime.capability.CapabilityUtil;
import com.ibm.collaboration.realtime.im.community.CommunityUtil;
import com.ibm.collaboration.realtime.people.PeopleUtil;
import com.ibm.collaboration.realtime.people.Person;
import com.ibm.collaboration.realtime.policy.PolicyCache;
import com.ibm.collaboration.realtime.telephony.internal.RemoteParties;
import com.ibm.collaboration.realtime.telephony.ui.actions.TelephonyBuddyListDelegate;
import com.ibm.collaboration.realtime.telephony.ui.preferences.PreferencesUtil;

/** Community login and logout through the host-created CommunityAdapter. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CommunityLoginTest {
	private static final String SOFTPHONE = "com.ibm.mediaserver.telephony.conferencing.service.ConferenceService";
	private static final String AV = "av.avCapAvailableThroughSMS";
	private static final String STI = "com.ibm.collaboration.realtime.telephony.sti.service";
	/**
	 * Built once with bob of c1 as its selection; its enabled state is checked after each change.
	 */
	private static TelephonyBuddyListDelegate action;

	@BeforeClass
	public static void startHost() throws Exception {
		HostTestSupport.start();
		CommunityUtil.createCommunity("c1", "me", "Me", true);
		CommunityUtil.createCommunity("c2", "me2", "Me", false);
		action = new TelephonyBuddyListDelegate();
		action.setSelection(new Person[] { PeopleUtil.addPerson("c1", "bob", "Bob", 1, "voiceChat") });
	}

	/**
	 * Answers in a fixed order of voice, video and telephony, so [true, true, false] means voice
	 * and video without telephony.
	 */
	private static List<Boolean> caps(String community) {
		List<Boolean> caps = new java.util.ArrayList<Boolean>();
		for (String cap : new String[] { "voiceChat", CommunityAdapter.CAPABILITY_VIDEO_CHAT, "telephony" }) {
			caps.add(CapabilityUtil.getCapabilityService().isCapabilitySupported(cap, community));
		}
		return caps;
	}

	private static void login(String community) {
		CommunityUtil.login(community);
		// find(null) returns every job, so this waits up to three seconds until no background job
		// from the login is left, then flushes the UI queue.
		assertTrue(HostTestSupport.waitFor(() -> Job.getJobManager().find(null).length == 0, 3000));
		HostTestSupport.flush();
	}

	/**
	 * True only while both the person and the number popup-menu extensions are in the registry.
	 */
	private static boolean liveText() {
		return Platform.getExtensionRegistry().getExtension("org.eclipse.ui.popupMenus",
				TelephonyUIPlugin.PLUGIN_ID + ".person.actions") != null
				&& Platform.getExtensionRegistry().getExtension("org.eclipse.ui.popupMenus",
						TelephonyUIPlugin.PLUGIN_ID + ".number.actions") != null;
	}

	@Test
	public void a_loginAppliesCachedPoliciesAndServicesEnableVoiceVideoAndTelephony() throws Exception {
		PolicyCache.getInstance().setPolicy("c1", AV, 2, (byte) 0);
		PolicyCache.getInstance().setPolicy("c1", "av.allowAccessToTPartyFromCListAndIM", true, (byte) 0);
		login("c1");
		assertTrue(CommunityAdapter.isImServiceAvailable());
		assertNotNull(TelephonyUtil.getCallListener());
		assertFalse(action.isEnabled());
		RemoteParties.serviceAvailable("typeSoftphone", SOFTPHONE, "c1");
		RemoteParties.serviceAvailable("typeAudioVideo", "av", "c1");
		RemoteParties.serviceAvailable("typeTelephony", "tp", "c1");
		assertEquals(Arrays.asList(true, true, true), caps("c1"));
		assertTrue(PreferencesUtil.isEnabled(PreferencesUtil.VOICE) && PreferencesUtil.isEnabled(PreferencesUtil.VIDEO)
				&& PreferencesUtil.isEnabled(PreferencesUtil.TELEPHONY));
		// The action changes later than the capabilities, hence the wait rather than a plain
		// check.
		assertTrue(HostTestSupport.waitFor(action::isEnabled, 2000));
	}

	@Test
	public void b_policyChangesAfterLoginApplyAtOnce() {
		// Lowering the AV policy to 1 and denying telephony access gives voice only, without a new
		// login.
		PolicyCache.getInstance().setPolicy("c1", AV, 1, (byte) 0);
		PolicyCache.getInstance().setPolicy("c1", "av.allowAccessToTPartyFromCListAndIM", false, (byte) 0);
		assertEquals(Arrays.asList(true, false, false), caps("c1"));
		assertFalse(CommunityAdapter.isAllowTelephony());
		// Policy 0 turns the voice preference off; the flush lets the action take the change
		// before its state is checked.
		PolicyCache.getInstance().setPolicy("c1", AV, 0, (byte) 0);
		assertFalse(PreferencesUtil.isEnabled(PreferencesUtil.VOICE));
		HostTestSupport.flush();
		assertFalse(action.isEnabled());
		// Going back to 2 restores video, but telephony stays off because the access policy is
		// still false.
		PolicyCache.getInstance().setPolicy("c1", AV, 2, (byte) 0);
		assertEquals(Arrays.asList(true, true, false), caps("c1"));
	}

	@Test
	public void c_aSecondCommunityGetsItsPoliciesAtEachLoginAndTheLiveTextActionsWhenThePreferenceIsOn() {
		PolicyCache.getInstance().setPolicy("c2", AV, 1, (byte) 0);
		login("c2");
		assertFalse("live text preference off", liveText());
		CommunityUtil.logout("c2");
		// The extensions are added only at a login made while this preference is on, so c2 is
		// logged out and logged in again.
		InstanceScope.INSTANCE.getNode("com.ibm.collaboration.realtime").putBoolean("enableSametimeLiveText", true);
		login("c2");
		assertTrue(liveText());
		RemoteParties.serviceAvailable("typeSoftphone", SOFTPHONE, "c2");
		assertEquals(Arrays.asList(true, false, false), caps("c2"));
		CommunityUtil.logout("c2");
		// Logging c2 out removes the extensions and all of its capabilities, while c1 keeps what
		// test b left.
		assertFalse(liveText());
		assertEquals(Arrays.asList(false, false, false), caps("c2"));
		assertEquals(Arrays.asList(true, true, false), caps("c1"));
	}

	@Test
	public void d_theLastLogoutTakesEverythingDown() {
		// c2 was already logged out in test c, so this is the last community going offline.
		CommunityUtil.logout("c1");
		HostTestSupport.flush();
		assertFalse(CommunityAdapter.isImServiceAvailable());
		assertEquals(Arrays.asList(false, false, false), caps("c1"));
		assertFalse(PreferencesUtil.isEnabled(PreferencesUtil.VOICE) || PreferencesUtil.isEnabled(PreferencesUtil.VIDEO));
		assertFalse(action.isEnabled());
	}

	@Test
	public void e_telephonyComesUpOnEachCommunityWithItsPolicyAndProvider() {
		for (String community : new String[] { "c1", "c2" }) {
			login(community);
			// Set after the login, so telephony comes up from a live policy change plus the
			// provider; get(2) is the telephony entry.
			PolicyCache.getInstance().setPolicy(community, "av.allowAccessToTPartyFromCListAndIM", true, (byte) 0);
			RemoteParties.serviceAvailable("typeTelephony", STI, community);
			assertTrue(community, caps(community).get(2));
		}
	}

	@Test
	public void f_aLogoutIsNoTelephonyOutage() {
		CommunityUtil.logout("c2");
		// Call routing survives c2's logout because c1 still has a telephony service; only
		// removing c1's provider turns it off.
		assertTrue(PreferencesUtil.isEnabled(PreferencesUtil.CALL_ROUTING));
		RemoteParties.serviceUnavailable("typeTelephony", STI, "c1");
		assertFalse(PreferencesUtil.isEnabled(PreferencesUtil.CALL_ROUTING));
	}
}
