/*
 * Checks when a call window starts, asks about or stops the user's video, with bob in community
 * "v" set up once by AvSetup. Calls are placed through place and video state is read from the
 * call. The dialog asking to start video is answered by pressing its button directly.
 */
package com.ibm.collaboration.realtime.telephony.ui;

import static com.ibm.collaboration.realtime.telephony.ui.HostTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Properties;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.collaboration.realtime.people.PeopleUtil;
import com.ibm.collaboration.realtime.telephony.core.strings.Messages;
import com.ibm.collaboration.realtime.telephony.internal.RemoteParties;

public class VideoTest {
	@BeforeClass
	public static void setUp() throws Exception {
		AvSetup.community("v");
	}

	/** Places the call, which the callee answers at once, and waits for its window. */
	private static CallWindow place(String type) {
		CallWindow cw = CallWindowHandler.getCallWindow(AvSetup.call(type, PeopleUtil.getPerson("bob", "v")));
		assertTrue(AvSetup.shown(cw));
		return cw;
	}

	/**
	 * Video counts as running when the call can no longer start it.
	 */
	private static boolean videoRunning(CallWindow cw) {
		return !cw.getCall().canStartVideo();
	}

	@Test
	public void callReadyStartsVideoWhereTheCallCan() {
		CallWindow video = place("video");
		assertTrue(video.hasVideo());
		assertTrue(videoRunning(video));
		assertFalse(videoRunning(place("audio")));
		// Auto-answer is off only while this call is placed, so the VideoInUse property reaches
		// the call before bob answers, and the call must stay without video.
		RemoteParties.setAutoAnswer(false);
		CallWindow cameraBusy = place("video");
		RemoteParties.setAutoAnswer(true);
		Properties props = new Properties();
		props.setProperty("VideoInUse", "true");
		RemoteParties.callProperties(cameraBusy.getCallID(), props);
		RemoteParties.answer(cameraBusy.getCallID(), "bob");
		assertFalse(videoRunning(cameraBusy));
	}

	@Test
	public void remoteVideoRequestAsksOrStartsAtOnceWithAlwaysShowMyVideo() {
		CallWindow cw = place("audio");
		// Dialogs are left open so the test can press Yes itself; the flag is reset in finally so
		// later tests get answered dialogs again.
		HostTestSupport.answerDialogs = false;
		try {
			RemoteParties.requestVideo(cw.getCallID());
			assertTrue(waitFor(() -> {
				// Pressed on every poll because the dialog may open some time after the request,
				// and press does nothing while no such dialog exists.
				press(Messages.start_my_video_title, Messages.yes);
				return cw.hasVideo();
			}, 5000));
		} finally {
			HostTestSupport.answerDialogs = true;
		}
		assertTrue(videoRunning(cw));
		CallWindow other = place("audio");
		// With alwaysShowMyVideo on, the request must start video without any new dialog, so the
		// dialog count must not change.
		int dialogs = HostTestSupport.dialogs.size();
		TelephonyUIPlugin.getDefault().getPreferenceStore().setValue("alwaysShowMyVideo", true);
		try {
			RemoteParties.requestVideo(other.getCallID());
			assertTrue(waitFor(() -> videoRunning(other), 5000));
		} finally {
			TelephonyUIPlugin.getDefault().getPreferenceStore().setValue("alwaysShowMyVideo", false);
		}
		assertTrue(other.hasVideo());
		assertEquals(dialogs, HostTestSupport.dialogs.size());
	}

	@Test
	public void endVideoAndDenyVideoStopIt() throws Exception {
		CallWindow cw = place("video");
		RemoteParties.endVideo(cw.getCallID());
		assertTrue(waitFor(() -> !cw.hasVideo(), 5000));
		assertFalse(videoRunning(cw));
		// Video is started again from the window so that the deny has something to stop, and the
		// window must stay open afterwards.
		cw.startVideoUI(cw.getCall());
		RemoteParties.denyVideo(cw.getCallID());
		assertTrue(waitFor(() -> !cw.hasVideo(), 5000));
		assertFalse(videoRunning(cw));
		assertTrue(cw.getShell().isVisible());
	}

	/** Presses the button of the open dialog with the title. */
	private static void press(String title, String label) {
		// Every open, undisposed shell whose title matches gets the press.
		for (Shell s : Display.getDefault().getShells()) {
			if (!s.isDisposed() && title.equals(s.getText())) {
				CallTestSupport.press(s, label);
			}
		}
	}
}
