/*
 * Checks the plug-in's ALSA and PulseAudio detection and its PulseAudio restart against the real
 * machine, so the results depend on the files and processes present.
 */
package com.ibm.collaboration.realtime.telephony.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

/** ALSA and PulseAudio detection on Linux, with the commands that really run here. */
public class LinuxAudioTest {
	private static TelephonyUIPlugin plugin;

	@BeforeClass
	public static void startHost() throws Exception {
		HostTestSupport.start();
		plugin = TelephonyUIPlugin.getDefault();
	}

	@Test
	public void alsaIsDetectedFromTheSoundCardsFile() {
		boolean cards = new File("/proc/asound/cards").exists();
		assertEquals(cards, plugin.isAlsaAvailable());
		assertEquals(cards, plugin.isAlsa());
	}

	@Test
	public void pulseAudioRunsWhenAProcessOfTheUserNamesIt() throws Exception {
		assertFalse(plugin.isPulseAudioRunning());
		// The no-op ": pulseaudio" only puts the word into this shell's command line, giving a
		// process of the user that names it for 30 seconds.
		Process named = new ProcessBuilder("sh", "-c", "sleep 30; : pulseaudio").start();
		try {
			assertTrue(plugin.isPulseAudioRunning());
		} finally {
			named.destroy();
			named.waitFor(5, TimeUnit.SECONDS);
		}
	}

	@Test
	public void theRestartCommandRunsOnlyAfterPulseAudioWasStopped() throws Exception {
		// A random name keeps the marker unique; its absence afterwards shows the restart command
		// never ran.
		File marker = new File(System.getProperty("java.io.tmpdir"), "restarted-" + TelephonyUIPlugin.getRandomId());
		plugin.getPreferenceStore().setValue("restartPulseaudioCommand", "touch " + marker.getPath());
		assertFalse("pulseaudio -k fails: pulseaudio is not installed", plugin.restartPulseAudio());
		assertFalse(marker.exists());
	}
}
