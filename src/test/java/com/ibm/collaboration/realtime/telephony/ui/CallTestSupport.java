package com.ibm.collaboration.realtime.telephony.ui;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;

import com.ibm.collaboration.realtime.im.community.CommunityUtil;
import com.ibm.collaboration.realtime.people.PeopleUtil;
import com.ibm.collaboration.realtime.telephony.internal.RemoteParties;

/** The community the call tests share: "c1" with the local user "me" and the buddies "bob" and "ann". */
public final class CallTestSupport {
	/**
	 * The community id the call tests log in to; IncomingCallTest addresses its calls and people
	 * through it.
	 */
	public static final String COMMUNITY = "c1";

	private CallTestSupport() {
	}

	public static void login() throws Exception {
		HostTestSupport.start();
		CommunityUtil.createCommunity(COMMUNITY, "me", "Me", true);
		PeopleUtil.addPerson(COMMUNITY, "bob", "Bob", 1, "voiceChat");
		PeopleUtil.addPerson(COMMUNITY, "ann", "Ann", 1, "voiceChat");
		CommunityUtil.login(COMMUNITY);
		RemoteParties.serviceAvailable("typeSoftphone", "prov", COMMUNITY);
		HostTestSupport.flush();
	}

	/** Ends the calls and closes the windows a test left. */
	public static void closeAll() {
		// The values are copied to an array first, so a close that removes its window from the
		// handler's map cannot disturb this loop.
		for (Object cw : CallWindowHandler.getAllOpenCallWindows().values().toArray()) {
			((CallWindow) cw).close();
		}
		HostTestSupport.flush();
	}

	/** Waits for the call's window to show its shell. */
	public static CallWindow window(String callId) {
		// Waits for the shell as well as the window, because texts and press read getShell(). The
		// result is not checked, so after 3000 ms this can still return null or a window without a
		// shell.
		HostTestSupport.waitFor(() -> {
			CallWindow cw = CallWindowHandler.getCallWindow(callId);
			return cw != null && cw.getShell() != null;
		}, 3000);
		return CallWindowHandler.getCallWindow(callId);
	}

	/** The texts of the labels and buttons of the window, after the queued updates ran. */
	public static List<String> texts(CallWindow cw) {
		HostTestSupport.flush();
		List<String> texts = new ArrayList<String>();
		collect(cw.getShell(), texts);
		return texts;
	}

	private static void collect(Composite parent, List<String> texts) {
		// SWT throws on getChildren of a disposed widget, so a closed window yields an empty list.
		if (parent.isDisposed()) {
			return;
		}
		// Labels and buttons are collected depth first in child order; the tests compare the list
		// in that order.
		for (Control c : parent.getChildren()) {
			if (c instanceof Label) {
				texts.add(((Label) c).getText());
			} else if (c instanceof Button) {
				texts.add(((Button) c).getText());
			} else if (c instanceof Composite) {
				collect((Composite) c, texts);
			}
		}
	}

	/** Presses the window's button with this text. */
	public static void press(CallWindow cw, String text) {
		press(cw.getShell(), text);
		// Runs the updates the press queued, so a following texts call sees the new state.
		HostTestSupport.flush();
	}

	/** Presses the button with this text among the children of the composite. */
	static void press(Composite parent, String text) {
		for (Control c : parent.getChildren()) {
			if (c instanceof Button && text.equals(((Button) c).getText())) {
				// Fires the Selection listeners directly; this is not a real click.
				c.notifyListeners(SWT.Selection, new Event());
				return;
			} else if (c instanceof Composite) {
				// The return above ends only the current level; nested composites are searched in
				// child order.
				press((Composite) c, text);
			}
		}
	}
}
