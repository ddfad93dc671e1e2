package com.ibm.collaboration.realtime.telephony.ui;

import com.ibm.collaboration.realtime.people.Person;
import com.ibm.collaboration.realtime.telephony.Address;
import com.ibm.collaboration.realtime.telephony.CallFactory;
import com.ibm.collaboration.realtime.telephony.CallManager;
import com.ibm.collaboration.realtime.telephony.EndpointDescriptor;
import com.ibm.collaboration.realtime.telephony.device.DeviceEventListener;
import com.ibm.collaboration.realtime.telephony.event.CallEvent;
import com.ibm.collaboration.realtime.telephony.event.CallEventListener;
import com.ibm.collaboration.realtime.telephony.event.IncomingCallEvent;
import com.ibm.collaboration.realtime.telephony.exception.TelephonyServiceException;
import com.ibm.collaboration.realtime.telephony.internal.CallOptionsInternal;
import com.ibm.collaboration.realtime.telephony.internal.CallValidationError;
import com.ibm.collaboration.realtime.telephony.internal.util.TelephonyCoreUtil;
import com.ibm.collaboration.realtime.telephony.ui.validator.CalleesPolicyValidator;
import com.ibm.collaboration.realtime.ui.DisplayLoop;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Base of the plug-in's call listeners: receives the telephony core's call and
 * device events, and places calls.
 */
public abstract class CListener implements CallEventListener, DeviceEventListener {
	private static final Logger logger = Logger.getLogger(CListener.class.getName());

	/** The last incoming call seen, kept to reopen its window after a transfer. */
	protected IncomingCallEvent lastIncomingCall;

	/**
	 * The call id argument is not kept.
	 */
	protected CListener(String callId) {
	}

	public abstract String getType();

	public abstract EndpointDescriptor getPreferredEndpoint(String communityId);

	public abstract void invalidateIncomingCall(String callId);

	public abstract String generateCallId();

	protected abstract boolean doCallChecks(Person[] persons, String serviceType);

	protected abstract void handleServiceError(CallEvent event);

	/**
	 * @return the community of the call: the telephony service community by default
	 */
	protected String getCommunityId(Address[] addresses, String serviceType) {
		return CommunityAdapter.getTelephonyServiceCommunityId();
	}

	/** Gives a call placed or accepted its own listener for its local events. */
	public void setCallId(String callId) {
		// Each placed or accepted call gets a listener of its own, carrying the last incoming call
		// seen by this one.
		CListener listener = new CallWindowCListener(callId);
		listener.lastIncomingCall = lastIncomingCall;
		TelephonyCallHandler.getCallManager().setCallEventListener(callId, listener);
	}

	/** Releases the call's own listener. */
	public void removeCallId(String callId) {
		TelephonyCallHandler.getCallManager().setCallEventListener(callId, null);
	}

	/**
	 * Places a call to the persons and opens its call window.
	 *
	 * @param persons the callees
	 * @param serviceType "audio", "video", "telephone" or "c2c"
	 * @return the id of the call, or null if it was not placed
	 */
	public String call(Person[] persons, String serviceType) {
		// A failed check returns before any window, call or listener is made.
		if (!doCallChecks(persons, serviceType)) {
			return null;
		}
		Address[] addresses = new Address[persons.length];
		for (int i = 0; i < persons.length; i++) {
			addresses[i] = TelephonyCoreUtil.createAddress(persons[i], null);
		}
		String communityId = getCommunityId(addresses, serviceType);
		EndpointDescriptor ep = getPreferredEndpoint(communityId);
		CallManager callManager = TelephonyCallHandler.getCallManager();
		CallOptionsInternal options = CallFactory.getInstance().createCallOptions();
		options.setCallees(persons);
		// "telephone" and "c2c" are telephone calls without audio; "audio" and "video" are audio
		// calls, "video" adding video: "video" gives audio and video.
		options.setTelephoneCall("telephone".equals(serviceType) || "c2c".equals(serviceType));
		options.setAudioCall(!options.isTelephoneCall());
		options.setVideoCall("video".equals(serviceType));
		options.setServiceProviderId(TelephonyUtil.getServiceProviderId(ep, communityId));
		options.setCallManager(callManager);
		CalleesPolicyValidator validator = new CalleesPolicyValidator();
		// The call is refused outright only when the options pass isValid and then fail
		// validateCall; otherwise the not-callable callees are dropped below.
		if (validator.isValid(options) && !validator.validateCall(options)) {
			return null;
		}
		// A mutable copy, since Arrays.asList is fixed in size; remove drops only the first of
		// duplicate persons.
		List<Person> callees = new ArrayList<Person>(Arrays.asList(persons));
		for (Map.Entry<Person, CallValidationError> notCallable : validator.getNotCallable().entrySet()) {
			callees.remove(notCallable.getKey());
			validator.handleValidationMessageError(notCallable.getValue());
		}
		// When every callee was refused nothing is created.
		if (callees.isEmpty()) {
			return null;
		}
		options.setCallees(callees.toArray(new Person[0]));
		// A pending computer preference is applied before the call is made, not after.
		TelephonyCallHandler.applyComputerCommunicationMethods();
		String callId = generateCallId();
		final CallWindow cw = CallWindowHandler.createCallWindow(callId, null);
		// Registered before createCall, as the call's first events come while it is made;
		// one-to-one is counted after filtering, so two persons with one refused count as
		// one-to-one.
		CallHandler.addCall(callId, callees.size() == 1);
		try {
			callManager.createCall(callId, options);
		} catch (TelephonyServiceException e) {
			logger.log(Level.WARNING, e.getMessage(), e);
			CallWindowHandler.removeCallWindow(callId);
			CallHandler.removeCall(callId);
			removeCallId(callId);
			return null;
		}
		// The window opens later on the UI thread, so the id is returned before the window shows.
		DisplayLoop.getDisplay().asyncExec(new Runnable() {
			public void run() {
				CallWindowHandler.openCallWindow(cw);
			}
		});
		return callId;
	}
}
