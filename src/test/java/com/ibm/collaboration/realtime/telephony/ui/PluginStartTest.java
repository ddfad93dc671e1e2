/*
 * Checks that the plug-in, started by the host, hands its preferences to the shared device
 * controller, the call manager and the telephone number service at the first login, and how a
 * later initialize applies them again. It also checks that platform shutdown closes call windows.
 * The tests run in name order and build on one another: the bit rate left by b and the timeout set
 * in a are still in force in c.
 */
package com.ibm.collaboration.realtime.telephony.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.preference.IPreferenceStore;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.ibm.collaboration.realtime.im.community.CommunityUtil;
import com.ibm.collaboration.realtime.telephony.event.IncomingCallEvent;
import com.ibm.collaboration.realtime.telephony.internal.CallManagerImpl;
import com.ibm.collaboration.realtime.telephony.internal.device.AudioVideoDeviceController;
import com.ibm.collaboration.realtime.telephony.internal.util.TelephonyCoreUtil;
import com.ibm.collaboration.realtime.telephony.number.TelephoneNumberService;
import com.ibm.rcp.platform.PersonalityPlatform;

/** Start-up of the plug-in, the settings it hands on, and its shutdown. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PluginStartTest {
	private static IPreferenceStore store;
	/**
	 * Resolved when the class loads, before startHost runs; every test reads this same controller.
	 */
	private static final AudioVideoDeviceController dc = CallManagerImpl.getInstance().getAudioVideoDeviceController();

	@BeforeClass
	public static void startHost() throws Exception {
		HostTestSupport.start();
		store = TelephonyUIPlugin.getDefault().getPreferenceStore();
	}

	private static List<Object> devices() {
		return Arrays.asList(dc.getMicrophoneDevice(), dc.getSpeakerDevice(), dc.getRingDevice(),
				dc.isMicrophoneBoostEnabled(), dc.getBitRate());
	}

	@Test
	public void a_firstLoginHandsThePreferencesToTheDevicesAndTheNumberService() {
		assertNotNull("Equinox started the plug-in", TelephonyUIPlugin.getDefault());
		// Pairs of preference key and value, all written before the first login.
		String[][] prefs = { { "deviceIn", "Mic" }, { "deviceOut", "Speaker" }, { "deviceRing", "Bell" },
				{ "enableSoundAlerts", "false" }, { "soundHangUp", "h.wav" }, { "soundCalleeRing", "r.wav" },
				{ "soundPause", "p.wav" }, { "soundResume", "u.wav" }, { "cameraDevice", "USB Camera" },
				{ "videoBitrate", "300" }, { "incomingCallTimeout", "45" }, { "extensionDelimiters", "#" },
				{ "nationalPrefixes", "9" }, { "internationalPrefixes", "011" } };
		for (String[] p : prefs) {
			store.setValue(p[0], p[1]);
		}
		CommunityUtil.createCommunity("c1", "me", "Me", true);
		CommunityUtil.login("c1");
		// 300 has no exact match, so the largest supported rate below it, 256, is chosen; boost is
		// on although no preference here sets it.
		assertEquals(Arrays.asList("Mic", "Speaker", "Bell", true, 256), devices());
		assertEquals(Arrays.asList(false, "h.wav", "r.wav", "p.wav", "u.wav", "USB Camera"),
				Arrays.asList(dc.isAlertSoundsEnabled(), dc.getHangUpSound(), dc.getIncomingRingSound(),
						dc.getPauseCallSound(), dc.getResumeCallSound(), dc.getCameraDevice()));
		assertEquals(45, CallManagerImpl.getInstance().getIncomingCallTimeoutSeconds());
		TelephoneNumberService tns = TelephonyCoreUtil.createTelephoneNumberService();
		assertEquals(Arrays.asList("#", "9", "011"),
				Arrays.asList(tns.getExtensionDelimiters(), tns.getNationalPrefixes(), tns.getInternationalPrefixes()));
	}

	@Test
	public void b_bitRateIsMatchedElseTheLargestBelowElseLeft() {
		store.setValue("videoBitrate", "512");
		TelephonyUIPlugin.getDefault().initialize();
		// 512 is taken as it is; 100 gets neither a match nor a smaller rate, so 512 stays.
		assertEquals(512, dc.getBitRate());
		store.setValue("videoBitrate", "100");
		TelephonyUIPlugin.getDefault().initialize();
		assertEquals(512, dc.getBitRate());
	}

	@Test
	public void c_pulseAudioKeepsInOutAndBoostAndSutKeepsTheTimeout() {
		// In, out and boost are cleared by hand so that leaving them untouched under PulseAudio
		// shows as null, null and false, while the ring device still takes Chime.
		dc.setMicrophoneDevice(null);
		dc.setSpeakerDevice(null);
		dc.setMicrophoneBoostEnabled(false);
		store.setValue("deviceRing", "Chime");
		store.setValue("incomingCallTimeout", "60");
		System.setProperty("stubs.devices.usePulseAudio", "true");
		System.setProperty("stubs.sutEnabled", "true");
		try {
			// The properties are cleared in finally so that later tests do not see them.
			TelephonyUIPlugin.getDefault().initialize();
		} finally {
			System.clearProperty("stubs.devices.usePulseAudio");
			System.clearProperty("stubs.sutEnabled");
		}
		assertEquals(Arrays.asList(null, null, "Chime", false, 512), devices());
		// Under the sutEnabled switch the timeout preference of 60 is not applied, and the 45 from
		// test a remains.
		assertEquals(45, CallManagerImpl.getInstance().getIncomingCallTimeoutSeconds());
	}

	@Test
	public void d_shutdownClosesTheCallWindowsAndReleasesTheCallListener() {
		CallWindowHandler.createCallWindow(new IncomingCallEvent("incomingCall", "call-x", "bob", "c1", "Bob", false,
				false, null, List.of()));
		assertNotNull(TelephonyUtil.getCallListener());
		// The listener is released at once, while the windows close through the event loop, hence
		// the wait.
		assertTrue(PersonalityPlatform.shutdown());
		assertNull(TelephonyUtil.getCallListener());
		assertTrue(HostTestSupport.waitFor(() -> CallWindowHandler.getAllOpenCallWindows().isEmpty(), 2000));
	}
}
