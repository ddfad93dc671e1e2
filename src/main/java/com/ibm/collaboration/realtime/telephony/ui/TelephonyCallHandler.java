package com.ibm.collaboration.realtime.telephony.ui;

import com.ibm.collaboration.realtime.telephony.Address;
import com.ibm.collaboration.realtime.telephony.Call;
import com.ibm.collaboration.realtime.telephony.CallFactory;
import com.ibm.collaboration.realtime.telephony.CallOptions;
import com.ibm.collaboration.realtime.telephony.event.IncomingCallEvent;
import com.ibm.collaboration.realtime.telephony.exception.TelephonyServiceException;
import com.ibm.collaboration.realtime.telephony.internal.CallManagerInternal;
import com.ibm.collaboration.realtime.telephony.internal.CallOptionsInternal;
import com.ibm.collaboration.realtime.telephony.internal.device.AudioVideoDeviceController;
import com.ibm.collaboration.realtime.telephony.ui.endpoint.EndpointManager;

/**
 * The plug-in's access to the telephony core's call manager.
 */
public class TelephonyCallHandler {
	/** Prefix of the ids of the core's own (computer only) service providers. */
	public static final String INTERNAL_SERVICE_PROVIDER_PREFIX = "com.ibm.collaboration.realtime.telephony.internal.";

	private static CallManagerInternal callManager;
	/**
	 * Set by resetComputerCommunicationMethodsOnNextCall, cleared when the next call is placed.
	 */
	private static boolean resetComputerCommunicationMethods;

	/**
	 * Made once on first use; synchronized so threads asking at once get the same manager.
	 */
	public static synchronized CallManagerInternal getCallManager() {
		if (callManager == null) {
			callManager = (CallManagerInternal) CallFactory.getInstance().createCallManager();
		}
		return callManager;
	}

	public static AudioVideoDeviceController getAudioVideoDeviceController() {
		return getCallManager().getAudioVideoDeviceController();
	}

	/**
	 * @return the options of an incoming call, with the given service provider or
	 *         else the community's telephony provider for a telephone call, its
	 *         audio provider for other calls
	 */
	public static CallOptions getCallOptions(IncomingCallEvent event, String serviceProviderId) {
		CallOptionsInternal options = CallFactory.getInstance().createCallOptions();
		options.setAudioCall(event.isAudioCall());
		options.setVideoCall(event.isVideoCall());
		options.setTelephoneCall(event.isTelephoneCall());
		options.setCallManager(getCallManager());
		// With no provider given, the community's first provider with the capability is taken, as
		// no endpoint narrows the choice.
		options.setServiceProviderId(serviceProviderId != null ? serviceProviderId
				: ServiceProviderUtil.getServiceProviderId(null, event.isTelephoneCall() ? "telephone" : "audio",
						event.getCommunityId()));
		return options;
	}

	/** The plug-in shows no video preview of its own. */
	public static void setVideoPreviewOpen(boolean open) {
	}

	/**
	 * Takes an accepted incoming call into the plug-in's calls.
	 */
	public static void handleIncomingCallAccepted(IncomingCallEvent event) {
		// Taken in as not one-to-one: an accepted call never counts as converted to a conference
		// by the local user.
		CallHandler.addCall(event.getCallId(), false);
		// Gives the accepted call its own listener, as for a call placed.
		TelephonyUtil.getCallListener().setCallId(event.getCallId());
	}

	public static void endCall(String callId, boolean local) throws TelephonyServiceException {
		Call call = CallHandler.getCall(callId);
		// Only an active call the plug-in knows is ended; otherwise nothing happens.
		if (call != null && call.isActive()) {
			call.end();
		}
	}

	public static void rejectCall(String callId) throws TelephonyServiceException {
		getCallManager().rejectIncomingCall(callId);
	}

	public static void forwardIncomingCall(String callId, String addressUri, IncomingCallEvent event) throws TelephonyServiceException {
		getCallManager().forwardIncomingCall(callId, addressUri);
	}

	public static void acceptIncomingCall(String callId, IncomingCallEvent event, Address address, String title) throws TelephonyServiceException {
		getCallManager().acceptIncomingCall(callId, address, title);
	}

	/** Incoming calls reach the listener registered by TelephonyUtil.loadTelephonyServices(). */
	public static void startListening() {
	}

	public static void stopListening() {
	}

	/** Telephone calls are allowed through CommunityAdapter.isAllowTelephony(). */
	public static void enableTelephony() {
	}

	public static void resetComputerCommunicationMethodsOnNextCall() {
		resetComputerCommunicationMethods = true;
	}

	/**
	 * Applies a changed computer preference to the preferred endpoint before a call.
	 */
	static void applyComputerCommunicationMethods() {
		if (resetComputerCommunicationMethods) {
			// Cleared first, so one reset updates the preferred endpoint once, on the next call
			// only.
			resetComputerCommunicationMethods = false;
			EndpointManager.updatePreferredEndpoint();
		}
	}
}
