package com.ibm.collaboration.realtime.telephony.ui;

import com.ibm.collaboration.realtime.people.Person;
import com.ibm.collaboration.realtime.people.PersonInternal;
import com.ibm.collaboration.realtime.telephony.Call;
import com.ibm.collaboration.realtime.telephony.CallManager;
import com.ibm.collaboration.realtime.telephony.EndpointDescriptor;
import com.ibm.collaboration.realtime.telephony.event.IncomingCallEvent;
import com.ibm.collaboration.realtime.telephony.event.ServiceEvent;
import com.ibm.collaboration.realtime.telephony.exception.TelephonyServiceException;
import com.ibm.collaboration.realtime.telephony.internal.device.AudioVideoDeviceController;
import com.ibm.collaboration.realtime.telephony.ui.endpoint.EndpointManager;
import com.ibm.collaboration.realtime.ui.DisplayLoop;

import org.eclipse.jface.dialogs.MessageDialog;

/**
 * Telephony services of the plug-in: the registered call listener, device
 * support and call checks.
 */
public class TelephonyUtil {
	private static CListener callListener;

	/**
	 * Registers the call window listener with the call manager for call and
	 * device events, once, and initializes the plug-in. Each call placed or
	 * accepted gets its own listener for its local events (CListener.setCallId).
	 */
	public static synchronized void loadTelephonyServices() {
		// Returns on a repeat call, so the manager never holds two registrations of the listener
		// and the plug-in is initialized once.
		if (callListener != null) {
			return;
		}
		CallManager callManager = TelephonyCallHandler.getCallManager();
		// One listener serves both call and device events; handleShutdown removes it from both.
		callListener = new CallWindowCListener();
		callManager.addCallEventListener(callListener);
		callManager.addDeviceEventListener(callListener);
		TelephonyUIPlugin.getDefault().initialize();
	}

	/**
	 * @return the listener calls are placed through, or null before the services are loaded
	 */
	public static synchronized CListener getCallListener() {
		return callListener;
	}

	/**
	 * Clears the listener after removing it, so a later loadTelephonyServices registers afresh.
	 * Until then getCallListener returns null and person actions do nothing.
	 */
	public static synchronized void handleShutdown() {
		if (callListener != null) {
			TelephonyCallHandler.getCallManager().removeCallEventListener(callListener);
			TelephonyCallHandler.getCallManager().removeDeviceEventListener(callListener);
			callListener = null;
		}
	}

	/**
	 * Tells CommunityAdapter that a service came up or went down. Telephony going
	 * down is told by CallWindowCListener itself.
	 */
	static void serviceAvailabilityChanged(ServiceEvent event, boolean available) {
		String type = event.getServiceType();
		// Unavailable telephony matches no branch and is ignored here. The argument order differs:
		// the telephony method takes the provider first, the softphone methods take the community
		// first.
		if ("typeTelephony".equals(type) && available) {
			CommunityAdapter.telephonyServiceAvailable(event.getProviderId(), event.getCommunityId());
		} else if ("typeSoftphone".equals(type)) {
			if (available) {
				CommunityAdapter.softphoneServiceAvailable(event.getCommunityId(), event.getProviderId());
			} else {
				CommunityAdapter.softphoneServiceUnavailable(event.getCommunityId(), event.getProviderId());
			}
		} else if ("typeAudioVideo".equals(type)) {
			if (available) {
				CommunityAdapter.audioVideoServiceAvailable(event.getCommunityId());
			} else {
				CommunityAdapter.audioVideoServiceUnavailable(event.getCommunityId());
			}
		}
	}

	/**
	 * Opens the dialog directly, so this must run on the display thread. Unlike
	 * displayInvalidRuleWarning, it does not hand the work to the display.
	 */
	public static void displayNetworkConnectionFailed(Call call) {
		MessageDialog.openError(null, "Call ended", "The network connection of the call failed.");
	}

	public static void displayInvalidRuleWarning() {
		// Posted with asyncExec, so any thread may call this; the caller does not wait for the
		// warning.
		DisplayLoop.getDisplay().asyncExec(new Runnable() {
			public void run() {
				MessageDialog.openWarning(null, "Preferred devices",
						"A device rule uses a device that is no longer available.");
			}
		});
	}

	/**
	 * Forwards an incoming call to the address, else to the voicemail device, else rejects it.
	 */
	public static void divertToVoicemail(String callId, IncomingCallEvent event, String addressUri) throws TelephonyServiceException {
		EndpointDescriptor voicemail = EndpointManager.getVoicemailEndpoint();
		// An explicit address wins; the voicemail endpoint is used only when none is given.
		if (addressUri == null && voicemail != null) {
			addressUri = voicemail.getAddressUri();
		}
		if (addressUri != null) {
			TelephonyCallHandler.forwardIncomingCall(callId, addressUri, event);
		} else {
			TelephonyCallHandler.rejectCall(callId);
		}
	}

	/**
	 * @return the audio service provider for the endpoint on the community
	 */
	public static String getServiceProviderId(EndpointDescriptor endpoint, String communityId) {
		return ServiceProviderUtil.getServiceProviderId(endpoint, "audio", communityId);
	}

	/**
	 * An empty array gives true. Each id is compared with the first person's, so a person whose
	 * community id is null throws NullPointerException.
	 */
	public static boolean isAllFromSameCommunity(Person[] persons) {
		for (Person person : persons) {
			if (!person.getCommunityId().equals(persons[0].getCommunityId())) {
				return false;
			}
		}
		return true;
	}

	/**
	 * @return true if every person has the chat capability the service type
	 *         needs; telephone calls need none
	 */
	public static boolean canCallParticipants(Person[] persons, String serviceType) {
		// Telephone and c2c calls need no chat capability, whatever the persons support.
		if ("telephone".equals(serviceType) || "c2c".equals(serviceType)) {
			return true;
		}
		// Any other type, "audio" included, needs voice chat. A person that is not a
		// PersonInternal fails the check, and an empty array passes.
		String capability = "video".equals(serviceType) ? CommunityAdapter.CAPABILITY_VIDEO_CHAT : "voiceChat";
		for (Person person : persons) {
			if (!(person instanceof PersonInternal) || !((PersonInternal) person).isCapabilitySupported(capability)) {
				return false;
			}
		}
		return true;
	}

	public static boolean isVideoSupported() {
		AudioVideoDeviceController controller = TelephonyCallHandler.getAudioVideoDeviceController();
		return controller != null && controller.isVideoSupported();
	}

	/**
	 * Audio needs only a device controller; video also needs the controller to report video
	 * support.
	 */
	public static boolean isAudioSupported() {
		return TelephonyCallHandler.getAudioVideoDeviceController() != null;
	}

	/**
	 * Shows a changed preferred device in the open call windows.
	 */
	public static void updatePreferredDeviceControl() {
		CallWindowHandler.updateAllCallWindows();
	}
}
