package com.ibm.collaboration.realtime.telephony.ui;

import com.ibm.collaboration.realtime.people.PeopleUtil;
import com.ibm.collaboration.realtime.people.Person;
import com.ibm.collaboration.realtime.telephony.event.IncomingCallEvent;
import com.ibm.collaboration.realtime.telephony.ui.endpoint.EndpointManager;
import com.ibm.collaboration.realtime.ui.DisplayLoop;

import java.util.ArrayList;
import java.util.Hashtable;

import org.eclipse.swt.widgets.Shell;

/**
 * The open call windows, by call id.
 */
public class CallWindowHandler {
	/**
	 * One window per call id; Hashtable makes each access synchronized.
	 */
	private static final Hashtable<String, CallWindow> windows = new Hashtable<String, CallWindow>();

	/**
	 * The live table, not a copy: call windows remove themselves from it.
	 */
	public static Hashtable getAllOpenCallWindows() {
		return windows;
	}

	public static CallWindow getCallWindow(String callId) {
		return callId == null ? null : windows.get(callId);
	}

	static CallWindow createCallWindow(String callId, IncomingCallEvent event) {
		CallWindow cw = new CallWindow(callId, event);
		// Replaces any window already registered under the id.
		windows.put(callId, cw);
		return cw;
	}

	static void removeCallWindow(String callId) {
		windows.remove(callId);
	}

	/**
	 * Registers a window for the incoming call, without showing it.
	 */
	public static CallWindow createCallWindow(IncomingCallEvent event) {
		return createCallWindow(event.getCallId(), event);
	}

	public static void openCallWindow(CallWindow cw) {
		cw.open();
	}

	/**
	 * Shows the window of an incoming call and rings while it is not answered;
	 * a call already answered shows as connected.
	 */
	public static void openCallWindow(Shell parent, IncomingCallEvent event) {
		CallWindow cw = getCallWindow(event.getCallId());
		if (cw == null) {
			cw = createCallWindow(event);
		}
		// A call in the plug-in's calls has already been accepted.
		boolean answered = CallHandler.getCall(event.getCallId()) != null;
		if (answered) {
			cw.setConnected(true);
			cw.callAccepted();
		}
		// Opened after the flags are set, so its first refresh shows the call connected.
		cw.open();
		if (!answered) {
			// The ring is stopped when the window is disposed.
			TelephonyUIPlugin.getDefault().playIncomingRing(event.getCallId());
		}
	}

	public static void openVoiceCallWindow(Shell parent, IncomingCallEvent event) {
		openCallWindow(parent, event);
	}

	/**
	 * @return true if the call window must notify of the call because no device
	 *         is known to take it
	 */
	public static boolean showIncomingCallNotification(IncomingCallEvent event) {
		return EndpointManager.getFirstEndpoint(event) == null;
	}

	/**
	 * @return true if the local user's status is do-not-disturb (3 or 8)
	 */
	public static boolean isMyStatusDND(String communityId) {
		Person me = PeopleUtil.getLocalPerson(communityId);
		return me != null && (me.getStatus() == 3 || me.getStatus() == 8);
	}

	/**
	 * Marks an incoming call that never connected as missed, then closes the
	 * window or shows its new state.
	 */
	public static void handleMissedCallUIUpdates(CallWindow cw, boolean close) {
		// Only an incoming call that never connected counts as missed.
		if (!cw.isConnected() && cw.isIncomingCall()) {
			cw.setMissedCall(true);
		}
		if (close) {
			cw.close();
		} else {
			cw.recreateButtonArea();
		}
	}

	public static void updateAllCallWindows() {
		// Iterates a copy, since closing windows remove themselves from the table.
		for (CallWindow cw : new ArrayList<CallWindow>(windows.values())) {
			cw.updateCallWindowUI();
		}
	}

	public static void handleShutdown() {
		for (final CallWindow cw : new ArrayList<CallWindow>(windows.values())) {
			// Each close is posted to the UI thread, as shutdown may run on another.
			DisplayLoop.getDisplay().asyncExec(new Runnable() {
				public void run() {
					cw.close();
				}
			});
		}
	}
}
