/*
 * Drives the incoming-call ring of the telephony UI plug-in on a started host with one logged-in
 * community. It checks both the ring of the audio-video device controller and the fallback that
 * plays the configured ring sound file. The static setup logs in, sets a policy and brings up the
 * softphone and audio-video services once for all tests, and every test reads the shared device
 * controller to see whether it rings.
 */
package com.ibm.collaboration.realtime.telephony.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.collaboration.realtime.im.community.CommunityUtil;
import com.ibm.collaboration.realtime.people.PeopleUtil;
import com.ibm.collaboration.realtime.policy.PolicyCache;
import com.ibm.collaboration.realtime.telephony.internal.CallManagerImpl;
import com.ibm.collaboration.realtime.telephony.internal.RemoteParties;
import com.ibm.collaboration.realtime.telephony.internal.device.AudioVideoDeviceController;

/** The incoming-call ring: the device's ring, else the ring sound file. */
public class RingTest {
	/**
	 * Taken once from the call manager singleton, so all tests watch the same controller.
	 */
	private static final AudioVideoDeviceController dc = CallManagerImpl.getInstance().getAudioVideoDeviceController();
	private static TelephonyUIPlugin plugin;

	@BeforeClass
	public static void startHost() throws Exception {
		HostTestSupport.start();
		plugin = TelephonyUIPlugin.getDefault();
		CommunityUtil.createCommunity("c1", "me", "Me", true);
		PeopleUtil.addPerson("c1", "bob", "Bob", 1, "voiceChat");
		CommunityUtil.login("c1");
		PolicyCache.getInstance().setPolicy("c1", "av.avCapAvailableThroughSMS", 1, (byte) 0);
		RemoteParties.serviceAvailable("typeSoftphone", "com.ibm.mediaserver.telephony.conferencing.service.ConferenceService", "c1");
		RemoteParties.serviceAvailable("typeAudioVideo", "av", "c1");
		HostTestSupport.flush();
	}

	@Test
	public void anIncomingCallRingsTheDeviceUntilTheCallerHangsUp() {
		// The remote party bob rings this user, and the device must start ringing within three
		// seconds while the plug-in reports the call id as ringing; bob's hang-up must then stop
		// it.
		String callId = RemoteParties.ringUser("bob", "c1", false, false, null);
		assertTrue(HostTestSupport.waitFor(dc::isRinging, 3000));
		assertTrue(plugin.isRinging(callId));
		RemoteParties.hangUp(callId, "bob");
		assertTrue(HostTestSupport.waitFor(() -> !dc.isRinging(), 3000));
	}

	@Test
	public void theRingStopsOnlyWhenTheLastRingingCallStops() {
		// Two calls ring at once, and stopping a twice is a duplicate stop that must not end the
		// ring while b still rings; only stopping b, the last one, silences the device.
		plugin.playIncomingRing("a");
		plugin.playIncomingRing("b");
		plugin.stopIncomingRing("a");
		plugin.stopIncomingRing("a");
		assertTrue(dc.isRinging());
		plugin.stopIncomingRing("b");
		assertFalse(dc.isRinging());
	}

	@Test
	public void withoutADeviceRingTheRingSoundFileIsPlayedIfItExists() throws Exception {
		File sound = File.createTempFile("ring", ".wav");
		sound.deleteOnExit();
		// With this property false the device does not ring, so the plug-in must fall back to the
		// sound file; the finally clears the property again.
		System.setProperty("stubs.devices.playIncomingRing", "false");
		try {
			// A path that does not exist plays nothing, so the last played sound stays null.
			plugin.getPreferenceStore().setValue("soundCalleeRing", sound.getPath() + ".missing");
			plugin.playIncomingRing("c");
			assertNull(plugin.getAudioManager().getLastPlayed());
			plugin.getPreferenceStore().setValue("soundCalleeRing", sound.getPath());
			plugin.playIncomingRing("c");
		} finally {
			System.clearProperty("stubs.devices.playIncomingRing");
		}
		assertEquals(sound.getPath(), plugin.getAudioManager().getLastPlayed());
		// The file fallback leaves neither the device nor the plug-in's record of call c ringing.
		assertFalse(dc.isRinging() || plugin.isRinging("c"));
	}
}
