/*
 * JUnit tests of how a call window follows its call: answering, the speaker volume dialog and
 * menu, remote hang-ups and their sound, ending with or without closing, a missed call, a declined
 * invitation and a conference's moderators. The community is logged in once for the class. After
 * each test all windows are closed, and closeWindow2 and automatic answering are set back to true
 * because several tests change them. Remote parties are driven through RemoteParties, and results
 * are read from the window's texts, its shell, the call manager and the audio manager's last
 * played sound.
 */
package com.ibm.collaboration.realtime.telephony.ui;

import static org.junit.Assert.*;

import java.io.File;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Scale;
import org.eclipse.swt.widgets.Shell;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.collaboration.realtime.people.PeopleUtil;
import com.ibm.collaboration.realtime.people.Person;
import com.ibm.collaboration.realtime.telephony.Call;
import com.ibm.collaboration.realtime.telephony.internal.CallManagerImpl;
import com.ibm.collaboration.realtime.telephony.internal.RemoteParties;
import com.ibm.collaboration.realtime.util.AudioManager;

public class CallProgressTest {
	private static final String C = CallTestSupport.COMMUNITY;

	@BeforeClass
	public static void setUp() throws Exception {
		CallTestSupport.login();
	}

	@After
	public void tearDown() {
		CallTestSupport.closeAll();
		// Puts back the settings that tests change, so each test starts with windows closing when
		// a call ends and with remote parties answering on their own.
		prefs().setValue("closeWindow2", true);
		RemoteParties.setAutoAnswer(true);
	}

	private static IPreferenceStore prefs() {
		return TelephonyUIPlugin.getDefault().getPreferenceStore();
	}

	/** Rings a call from Bob and answers it; returns its window. */
	private static CallWindow answered() {
		CallWindow cw = CallTestSupport.window(RemoteParties.ringUser("bob", C, false, false, null));
		CallTestSupport.press(cw, "Answer");
		return cw;
	}

	/** A hang-up sound file, set in the preferences; returns its path. */
	private static String hangUpSound() throws Exception {
		// A real temporary file, so the stored path names a file that exists; it is removed when
		// the JVM exits.
		File sound = File.createTempFile("hangup", ".wav");
		sound.deleteOnExit();
		prefs().setValue("soundHangUp", sound.getPath());
		return sound.getPath();
	}

	private static Call call(CallWindow cw) {
		// Null once the call manager no longer knows the call, which the tests take as the sign
		// that the call ended.
		return CallManagerImpl.getInstance().getCall(cw.getCallID());
	}

	@Test
	public void volumeDialogShowsAndSetsTheDeviceSpeakerVolume() {
		CallWindow cw = answered();
		// Turned off so the volume dialog stays open to be inspected, and set back to true at the
		// end of the test.
		HostTestSupport.answerDialogs = false;
		cw.openAdjustSndDialog();
		Shell dialog = cw.getAdjustSndDialogForParticipant(cw.getHelper().getLocalParticipant().getId()).getShell();
		// Reaches the Scale by position: the dialog's first child, that composite's first child,
		// then its first child. Any change to the dialog's layout breaks these casts.
		Composite area = (Composite) ((Composite) dialog.getChildren()[0]).getChildren()[0];
		Scale scale = (Scale) area.getChildren()[0];
		HostTestSupport.flush();
		// A volume change made at the device must show up in the scale; the wait allows up to 3000
		// ms for it to arrive.
		TelephonyCallHandler.getAudioVideoDeviceController().setSpeakerVolume(70);
		assertTrue(HostTestSupport.waitFor(() -> scale.getSelection() == 70, 3000));
		// In SWT, setSelection sends no Selection event, so the listeners are notified by hand to
		// push 30 back to the device.
		scale.setSelection(30);
		scale.notifyListeners(SWT.Selection, new Event());
		assertEquals(30, TelephonyCallHandler.getAudioVideoDeviceController().getSpeakerVolume());
		dialog.close();
		HostTestSupport.answerDialogs = true;
	}

	@Test
	public void ownPictureInAnAnsweredCallHasTheVolumeMenu() {
		CallWindow cw = answered();
		HostTestSupport.answerDialogs = false;
		Menu[] shown = new Menu[1];
		// Records the last Menu shown anywhere on the display; the one-element array lets the
		// lambda write to it.
		Listener l = e -> shown[0] = e.widget instanceof Menu ? (Menu) e.widget : shown[0];
		cw.getShell().getDisplay().addFilter(SWT.Show, l);
		for (Control c : cw.getParticipantViewer().getChildren()) {
			// The own picture is found by its tooltip, which ParticipantViewer sets to the
			// person's display name.
			if ("Me".equals(c.getToolTipText())) {
				c.notifyListeners(SWT.MouseDown, new Event());
			}
		}
		HostTestSupport.waitFor(() -> shown[0] != null, 3000);
		cw.getShell().getDisplay().removeFilter(SWT.Show, l);
		assertNotNull("no menu on the own picture", shown[0]);
		// Item 0 is the volume menu's only entry. Selecting it must open the dialog for the local
		// participant, whose id is "me".
		shown[0].getItem(0).notifyListeners(SWT.Selection, new Event());
		assertNotNull(cw.getAdjustSndDialogForParticipant("me"));
		HostTestSupport.answerDialogs = true;
	}

	@Test
	public void remoteHangUpsEndTheCallWithOneSoundAndCloseTheWindow() throws Exception {
		String sound = hangUpSound();
		AudioManager audio = TelephonyUIPlugin.getDefault().getAudioManager();
		CallWindow cw = answered();
		RemoteParties.addParticipant(cw.getCallID(), "ann");
		assertEquals("[Connected, Leave call]", CallTestSupport.texts(cw).toString());
		// With Ann added, the viewer holds three pictures: Bob, Ann and the local user. The shell
		// must still be exactly its preferred size.
		assertEquals(3, cw.getParticipantViewer().getChildren().length);
		assertEquals(cw.getShell().computeSize(SWT.DEFAULT, SWT.DEFAULT), cw.getShell().getSize());
		RemoteParties.hangUp(cw.getCallID(), "ann");
		// Ann leaving plays the hang-up sound, but Bob is still in the call, so it stays active.
		assertEquals(sound, audio.getLastPlayed());
		assertTrue(call(cw).isActive());
		// The marker becomes the last played sound. If it is still the last one after Bob leaves,
		// ending the call played no second hang-up sound.
		audio.playSound("marker");
		RemoteParties.hangUp(cw.getCallID(), "bob");
		HostTestSupport.flush();
		assertEquals("marker", audio.getLastPlayed());
		// Bob was the last remote party, so the call is gone. The window is disposed because
		// closeWindow2 is true, and the handler no longer maps the call id.
		assertNull(call(cw));
		assertTrue(cw.getShell().isDisposed());
		assertNull(CallWindowHandler.getCallWindow(cw.getCallID()));
	}

	@Test
	public void eachOfTwoCallsPlaysItsOwnHangUpSound() throws Exception {
		String sound = hangUpSound();
		AudioManager audio = TelephonyUIPlugin.getDefault().getAudioManager();
		CallWindow withBob = answered();
		// A second call, from Ann, rings while the call with Bob is still live.
		CallWindow withAnn = CallTestSupport.window(RemoteParties.ringUser("ann", C, false, false, null));
		CallTestSupport.press(withAnn, "Answer");
		RemoteParties.hangUp(withBob.getCallID(), "bob");
		assertEquals(sound, audio.getLastPlayed());
		// After the marker, Ann's hang-up must play the sound again, so ending one call does not
		// use up the sound for the other.
		audio.playSound("marker");
		RemoteParties.hangUp(withAnn.getCallID(), "ann");
		assertEquals(sound, audio.getLastPlayed());
	}

	@Test
	public void windowIsKeptEndedWithoutCloseWindowPreference() {
		// With closeWindow2 false, the ended window stays open and offers only Close.
		prefs().setValue("closeWindow2", false);
		CallWindow cw = answered();
		RemoteParties.hangUp(cw.getCallID(), "bob");
		assertEquals("[Call ended, Close]", CallTestSupport.texts(cw).toString());
	}

	@Test
	public void callerHangingUpBeforeAnswerLeavesMissedCall() {
		// Rung but never answered. Bob hanging up must turn the window into a missed call and stop
		// the ringing.
		String id = RemoteParties.ringUser("bob", C, false, false, null);
		CallWindow cw = CallTestSupport.window(id);
		RemoteParties.hangUp(id, "bob");
		assertEquals("[Missed call, Close]", CallTestSupport.texts(cw).toString());
		assertFalse(TelephonyUIPlugin.getDefault().isRinging(id));
	}

	@Test
	public void declinedInvitationKeepsTheWindowDeclined() {
		// Without auto answer, the outgoing call stays an invitation, so Bob can still decline it.
		RemoteParties.setAutoAnswer(false);
		String id = TelephonyUtil.getCallListener().call(new Person[] { PeopleUtil.getPerson("bob", C) }, "audio");
		CallWindow cw = CallTestSupport.window(id);
		RemoteParties.declineInvitation(id, "bob");
		assertEquals("[Declined, Close]", CallTestSupport.texts(cw).toString());
		// The title still names Bob after the decline, though the call manager has dropped the
		// call.
		assertEquals("Call with Bob", cw.getShell().getText());
		assertNull(call(cw));
	}

	@Test
	public void callTurnedIntoConferenceMakesTheLocalUserSoleModerator() throws Exception {
		// Without auto answer, Ann can join and the moderator flags can change before Bob answers.
		// After the answer only the local user must be a moderator, even though Ann was just made
		// one and "me" unmade.
		RemoteParties.setAutoAnswer(false);
		String id = TelephonyUtil.getCallListener().call(new Person[] { PeopleUtil.getPerson("bob", C) }, "audio");
		RemoteParties.addParticipant(id, "ann");
		RemoteParties.moderator(id, "ann", true);
		RemoteParties.moderator(id, "me", false);
		RemoteParties.answer(id, "bob");
		Call call = CallManagerImpl.getInstance().getCall(id);
		assertEquals(1, call.getModerators().size());
		assertEquals("me", call.getModerators().get(0).getId());
	}
}
