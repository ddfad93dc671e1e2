/*
 * Shows one call in its own SWT shell, with the participant viewer, a state line, buttons that fit
 * the call's state, and an optional video area. Callers on any thread set the volatile flags, then
 * ask for an update; ui() moves the redraw onto the shell's display thread, and refresh() rebuilds
 * the title, state and buttons from those flags. Nothing is drawn before open() makes the shell:
 * ui() drops its work until then. Disposing the shell, however it closes, runs disposed(), which
 * unregisters the window, stops the ring, may end the call, and drops the call from CallHandler.
 */
package com.ibm.collaboration.realtime.telephony.ui;

import com.ibm.collaboration.realtime.people.PeopleUtil;
import com.ibm.collaboration.realtime.telephony.Call;
import com.ibm.collaboration.realtime.telephony.EndpointDescriptor;
import com.ibm.collaboration.realtime.telephony.event.CallEvent;
import com.ibm.collaboration.realtime.telephony.event.IncomingCallEvent;
import com.ibm.collaboration.realtime.telephony.event.ParticipantAddedEvent;
import com.ibm.collaboration.realtime.telephony.exception.TelephonyServiceException;
import com.ibm.collaboration.realtime.telephony.internal.ParticipantInternal;
import com.ibm.collaboration.realtime.telephony.internal.util.TelephonyCoreUtil;
import com.ibm.collaboration.realtime.telephony.ui.dialogs.AdjustSndDialog;
import com.ibm.collaboration.realtime.telephony.ui.endpoint.EndpointManager;
import com.ibm.collaboration.realtime.telephony.ui.internal.CallParticipantVideoCanvas;
import com.ibm.collaboration.realtime.telephony.ui.internal.CallWindowHelper;
import com.ibm.collaboration.realtime.telephony.ui.internal.ParticipantViewer;
import com.ibm.collaboration.realtime.ui.DisplayLoop;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * The window of one call: its participants, its state and the buttons to
 * answer, decline, end or close it. Methods that change the widgets may be
 * called from any thread unless they say otherwise.
 */
public class CallWindow {
	private static final Logger logger = Logger.getLogger(CallWindow.class.getName());
	/** An error with the same details is shown at most once in this time (ms). */
	private static final long ERROR_INTERVAL = 10000;

	private final String callId;
	private final IncomingCallEvent incomingCall;
	private final CallWindowHelper helper;
	/**
	 * Keyed by error details. Both users lock this map because they may run on different threads.
	 */
	private final Map<String, Long> errorTimes = new HashMap<String, Long>();
	private Shell shell;
	private ParticipantViewer viewer;
	private CallParticipantVideoCanvas videoCanvas;
	private Label stateLabel;
	private Composite buttonArea;
	private AdjustSndDialog adjustSndDialog;
	/**
	 * These are volatile because setters run on any thread, while refresh() reads them on the UI
	 * thread.
	 */
	private volatile EndpointDescriptor deviceInUse;
	private volatile boolean connected, accepted, ended, missedCall, declined, doNotClose, notDefaultClose,
			requestingVideo, externalVideoInUse;

	CallWindow(String callId, IncomingCallEvent incomingCall) {
		this.callId = callId;
		this.incomingCall = incomingCall;
		// The helper gets the caller's participant id for an incoming call, and null for one
		// placed here.
		helper = new CallWindowHelper(this, incomingCall == null ? null : incomingCall.getParticipantId());
	}

	/**
	 * Creates and shows the window; UI thread only.
	 */
	void open() {
		// A second open() leaves the existing shell as it is.
		if (shell != null) {
			return;
		}
		shell = new Shell(DisplayLoop.getDisplay(), SWT.SHELL_TRIM);
		shell.setLayout(new GridLayout());
		viewer = new ParticipantViewer(shell, this);
		viewer.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		stateLabel = new Label(shell, SWT.NONE);
		stateLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		buttonArea = new Composite(shell, SWT.NONE);
		buttonArea.setLayout(new RowLayout());
		// The video area is made only for a call that is video when the window opens;
		// startVideoUI() can add it later.
		if (isVideoCall()) {
			createVideoCanvas();
		}
		// Closing with the title bar, close() or handleShutdown() all end up here, so cleanup runs
		// once per shell.
		shell.addDisposeListener(e -> disposed());
		refresh();
		shell.pack();
		shell.open();
	}

	private void createVideoCanvas() {
		videoCanvas = new CallParticipantVideoCanvas(shell);
		videoCanvas.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		((GridData) videoCanvas.getLayoutData()).heightHint = 120;
		// The canvas was added after the button area, so this moves it up to sit between the
		// participants and the state line.
		videoCanvas.moveAbove(stateLabel);
	}

	private void ui(final Runnable r) {
		// The shell is captured once, so the check here and the check inside the task test the
		// same shell. Work asked for before open() or after disposal is dropped. The inner check
		// covers a shell disposed after the task was queued.
		final Shell s = shell;
		if (s != null && !s.isDisposed()) {
			s.getDisplay().asyncExec(() -> {
				if (!s.isDisposed()) {
					r.run();
				}
			});
		}
	}

	/** Shows the state, the buttons and the participants again; UI thread only. */
	private void refresh() {
		// A placed or answered call that CallHandler no longer returns counts as ended. A ringing
		// incoming call is skipped, since it is only taken into CallHandler once accepted.
		if ((incomingCall == null || accepted) && getCall() == null) {
			ended = true;
		}
		helper.update();
		shell.setText(computeTitle());
		stateLabel.setText(computeState());
		// The buttons are rebuilt on every refresh. Ringing shows Answer and Decline, a live call
		// shows End or Leave, and anything else shows Close.
		for (Control c : buttonArea.getChildren()) {
			c.dispose();
		}
		if (isRinging()) {
			addButton("Answer", this::answer);
			addButton("Decline", this::decline);
		} else if (!ended && !missedCall && !declined) {
			addButton(isConferenceCall() ? "Leave call" : "End call", this::end);
		} else {
			addButton("Close", this::close);
		}
		viewer.refresh();
		shell.layout(true, true);
	}

	private void addButton(String text, Runnable action) {
		Button b = new Button(buttonArea, SWT.PUSH);
		b.setText(text);
		b.addListener(SWT.Selection, e -> action.run());
	}

	private boolean isRinging() {
		return incomingCall != null && !accepted && !connected && !ended && !missedCall;
	}

	private String computeState() {
		// The first matching flag wins. For example, a call both declined and ended reads
		// "Declined".
		String state = missedCall ? "Missed call" : declined ? "Declined" : ended ? "Call ended"
				: isRinging() ? "Incoming call" : connected ? "Connected" : "Calling...";
		EndpointDescriptor device = deviceInUse;
		// Only a device that is not the computer is named. For example, "Connected - " followed by
		// its display value, or by its address URI when it has none.
		return device == null || device.isComputer() ? state
				: state + " - " + (device.getDisplayValue() != null ? device.getDisplayValue() : device.getAddressUri());
	}

	private void answer() {
		try {
			// With no endpoint, the address carries a null URI for the local person.
			EndpointDescriptor ep = EndpointManager.getFirstEndpoint(incomingCall);
			TelephonyCallHandler.acceptIncomingCall(callId, incomingCall, TelephonyCoreUtil.createAddress(
					PeopleUtil.getLocalPerson(incomingCall.getCommunityId()), ep == null ? null : ep.getAddressUri()),
					computeTitle());
		} catch (TelephonyServiceException e) {
			logger.log(Level.WARNING, e.getMessage(), e);
		}
	}

	private void decline() {
		try {
			TelephonyCallHandler.rejectCall(callId);
		} catch (TelephonyServiceException e) {
			logger.log(Level.WARNING, e.getMessage(), e);
		}
		// Set before closing so that disposed() does not also try to end the rejected call.
		notDefaultClose = true;
		close();
	}

	private void end() {
		try {
			TelephonyCallHandler.endCall(callId, true);
		} catch (TelephonyServiceException e) {
			logger.log(Level.WARNING, e.getMessage(), e);
		}
	}

	/** Closing the window of a connected call ends the call, unless the close was not the user's. */
	private void disposed() {
		// The two-argument remove drops the entry only if it still maps to this window, so a newer
		// window for the same call id stays.
		CallWindowHandler.getAllOpenCallWindows().remove(callId, this);
		TelephonyUIPlugin.getDefault().stopIncomingRing(callId);
		if (adjustSndDialog != null) {
			adjustSndDialog.close();
		}
		// The end step runs first. If ending fails and is only logged, the call is still active
		// and the check below keeps it in CallHandler.
		if (!notDefaultClose && CallHandler.isCallActive(callId)) {
			end();
		}
		if (!CallHandler.isCallActive(callId)) {
			CallHandler.removeCall(callId);
		}
	}

	/** Closes the window; UI thread only. */
	public void close() {
		if (shell != null && !shell.isDisposed()) {
			shell.close();
		} else if (shell == null) {
			disposed();
		}
	}

	public void processCallEvent(CallEvent event) {
		String type = event.getEventType();
		// Other event types are ignored. This only sets the flag, so the caller must ask for a UI
		// update itself.
		if ("callTerminated".equals(type) || "callEnding".equals(type) || "callDisconnected".equals(type)) {
			ended = true;
		}
	}

	public void updateCallWindowUI() {
		ui(this::refresh);
	}

	public void recreateButtonArea() {
		updateCallWindowUI();
	}

	/** The end button reads "Leave call" in a conference. */
	public void updateLeaveCallMenu() {
		updateCallWindowUI();
	}

	/** Fits the window to its participants after showing them. */
	public void scheduleResize() {
		ui(() -> {
			refresh();
			// The pack comes after refresh so the new size fits the rebuilt buttons and
			// participants.
			shell.pack();
		});
	}

	public void callAccepted() {
		accepted = true;
		updateCallWindowUI();
	}

	/** Opens the speaker volume dialog of the local participant; UI thread only. */
	public void openAdjustSndDialog() {
		// A dialog whose shell is null has been closed, so a new one replaces it.
		if (adjustSndDialog == null || adjustSndDialog.getShell() == null) {
			adjustSndDialog = new AdjustSndDialog(shell);
			adjustSndDialog.open();
		}
	}

	/**
	 * @return the open speaker volume dialog, if the participant is the local one
	 */
	public AdjustSndDialog getAdjustSndDialogForParticipant(String participantId) {
		ParticipantInternal local = helper.getLocalParticipant();
		AdjustSndDialog d = adjustSndDialog;
		// This is null for a remote participant, or when no dialog is open.
		return local != null && local.getId().equals(participantId) && d != null && d.getShell() != null ? d : null;
	}

	public Shell getShell() {
		return shell;
	}

	public CallWindowHelper getHelper() {
		return helper;
	}

	public ParticipantViewer getParticipantViewer() {
		return viewer;
	}

	/** The call, also while an incoming call rings. */
	public Call getCall() {
		Call call = CallHandler.getCall(callId);
		// A ringing call is not in CallHandler yet, so it is fetched from the call manager
		// directly.
		return call == null && isRinging() ? TelephonyCallHandler.getCallManager().getCall(callId) : call;
	}

	public String getCallID() {
		return callId;
	}

	public boolean isIncomingCall() {
		return incomingCall != null;
	}

	public boolean isConnected() {
		return connected;
	}

	public void setConnected(boolean connected) {
		// Only a change from connected to not connected marks the call ended. Setting false twice
		// does not.
		if (this.connected && !connected) {
			ended = true;
		}
		this.connected = connected;
	}

	public boolean isCallAccepted() {
		return accepted;
	}

	public boolean isConferenceCall() {
		Call call = getCall();
		// Before the call exists, the incoming event answers instead.
		return call != null ? call.isConferenceCall() : incomingCall != null && incomingCall.isConferenceCall();
	}

	public boolean isVideoCall() {
		Call call = getCall();
		return call != null ? call.isVideoCall() : incomingCall != null && incomingCall.isVideoCall();
	}

	public EndpointDescriptor getDeviceInUse() {
		return deviceInUse;
	}

	public void setDeviceInUse(EndpointDescriptor device, boolean update) {
		deviceInUse = device;
		if (update) {
			updateCallWindowUI();
		}
	}

	public void removeParticipant(String participantId) {
		helper.removeParticipant(participantId);
		updateCallWindowUI();
	}

	public void participantAdded(ParticipantAddedEvent event) {
		helper.update();
	}

	/** A video call's window not shown yet counts too: its call may get ready before it opens. */
	public boolean hasVideo() {
		// For example, an unopened video window returns true so video can be set up early. Once it
		// is open, only an existing canvas counts.
		return videoCanvas != null || shell == null && isVideoCall();
	}

	public Canvas getRemoteVideoCanvas() {
		return videoCanvas;
	}

	public void setIsExternalVideoInUse(boolean inUse) {
		externalVideoInUse = inUse;
	}

	/** Starts the call's video, unless another application uses the camera. */
	public void startVideo(Call call) throws TelephonyServiceException {
		if (!externalVideoInUse) {
			call.startVideo();
		}
	}

	/** Shows the video area and starts the video; UI thread only. */
	public void startVideoUI(Call call) throws TelephonyServiceException {
		if (videoCanvas == null) {
			createVideoCanvas();
			shell.layout(true, true);
		}
		startVideo(call);
	}

	/** Hides the video area and stops the video; UI thread only. */
	public void stopVideoUI() {
		if (videoCanvas == null) {
			return;
		}
		videoCanvas.dispose();
		videoCanvas = null;
		shell.layout(true, true);
		Call call = getCall();
		if (call != null && call.isActive()) {
			try {
				call.stopVideo();
			} catch (TelephonyServiceException e) {
				logger.log(Level.FINE, e.getMessage(), e);
			}
		}
	}

	public boolean isRequestingVideo() {
		return requestingVideo;
	}

	public void setIsRequestingVideo(boolean requesting) {
		requestingVideo = requesting;
	}

	public boolean isDoNotClose() {
		return doNotClose;
	}

	public void setDoNotClose(boolean doNotClose) {
		this.doNotClose = doNotClose;
	}

	public void setDeclined(boolean declined) {
		this.declined = declined;
	}

	/** An incoming call answered here is never a missed call. */
	public void setMissedCall(boolean missedCall) {
		// For example, setMissedCall(true) after callAccepted() leaves missedCall false.
		this.missedCall = missedCall && !accepted;
	}

	public void setNotDefaultClose(boolean notDefaultClose) {
		this.notDefaultClose = notDefaultClose;
	}

	/** A window the user did not ask to keep closes when the service ends the call. */
	public boolean forceCloseOnServiceTerminated() {
		return !doNotClose;
	}

	/**
	 * Ends the call and closes the window or shows it ended.
	 */
	public void stopCall(Call call, boolean close) throws TelephonyServiceException {
		// endCall ends only a call that is still active, but this window is marked ended either
		// way.
		TelephonyCallHandler.endCall(call.getId(), true);
		ended = true;
		if (close) {
			ui(this::close);
		} else {
			updateCallWindowUI();
		}
	}

	public void fireDisconnectedEvent() {
		ended = true;
		updateCallWindowUI();
	}

	public boolean canDisplayError(String details) {
		synchronized (errorTimes) {
			Long time = errorTimes.get(details);
			// The gap must be more than ERROR_INTERVAL. Shown at time t, the same details give
			// false at t+5000 and true at t+10001.
			return time == null || System.currentTimeMillis() - time > ERROR_INTERVAL;
		}
	}

	public void setErrorDisplayedTime(String details) {
		synchronized (errorTimes) {
			errorTimes.put(details, System.currentTimeMillis());
		}
	}

	public String computeTitle() {
		if (incomingCall != null) {
			return "Call from " + incomingCall.getCallerName();
		}
		StringBuilder names = new StringBuilder();
		ParticipantInternal local = helper.getLocalParticipant();
		for (ParticipantInternal p : helper.getParticipants()) {
			// The local participant and entries with no person are skipped. For example, Alice,
			// Bob and the local user give "Call with Alice, Bob".
			if (p.getPerson() != null && (local == null || !local.getId().equals(p.getId()))) {
				names.append(names.length() == 0 ? "Call with " : ", ").append(p.getPerson().getDisplayName());
			}
		}
		return names.length() == 0 ? "Call" : names.toString();
	}

	/** The participants are shown unless the "hideParticipants" preference is set. */
	public boolean getDisplayParticipantsPreference() {
		return !TelephonyUIPlugin.getDefault().getPreferenceStore().getBoolean("hideParticipants");
	}

	/** UI thread only. */
	public void displayParticipantArea(boolean display) {
		viewer.setVisible(display);
		((GridData) viewer.getLayoutData()).exclude = !display;
		shell.layout(true, true);
	}
}
