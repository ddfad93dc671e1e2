// Stand-in controls for tests and the example: act as the remote parties and the telephony servers.
package com.ibm.collaboration.realtime.telephony.internal;

import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import com.ibm.collaboration.realtime.people.PeopleUtil;
import com.ibm.collaboration.realtime.people.Person;
import com.ibm.collaboration.realtime.telephony.CallFactory;
import com.ibm.collaboration.realtime.telephony.device.DeviceEvent;
import com.ibm.collaboration.realtime.telephony.event.CallEvent;
import com.ibm.collaboration.realtime.telephony.event.CallPropertiesEvent;
import com.ibm.collaboration.realtime.telephony.event.IncomingCallEvent;
import com.ibm.collaboration.realtime.telephony.event.ParticipantAddedEvent;
import com.ibm.collaboration.realtime.telephony.event.ServiceErrorEvent;
import com.ibm.collaboration.realtime.telephony.event.ServiceEvent;
import com.ibm.collaboration.realtime.telephony.exception.TelephonyServiceException;
import com.ibm.collaboration.realtime.telephony.internal.ParticipantInternal.State;
import com.ibm.collaboration.realtime.telephony.internal.provider.ProviderFactory;
import com.ibm.collaboration.realtime.telephony.internal.provider.ServiceProvider;
import com.ibm.collaboration.realtime.telephony.internal.provider.ServiceProviderManager;

public final class RemoteParties {
	private static final AtomicInteger SEQ = new AtomicInteger();

	private RemoteParties() {
	}

	/** Whether invited callees answer at once (default true); if not, use answer or declineInvitation. */
	public static void setAutoAnswer(boolean autoAnswer) {
		manager().autoAnswer = autoAnswer;
	}

	/** A remote caller calls the local user; raises "incomingCall" (global) and returns the new call id. */
	public static String ringUser(String callerId, String communityId, boolean video, boolean telephone,
			String calledAddressUri) {
		Person local = orFail(() -> CallManagerImpl.localPerson(communityId));
		Person caller = PeopleUtil.getPerson(callerId, communityId);
		String callId = "call-" + SEQ.incrementAndGet();
		CallOptionsInternal options = CallFactory.getInstance().createCallOptions();
		options.setCallees(new Person[] { local });
		options.setAudioCall(!telephone);
		options.setVideoCall(video);
		options.setTelephoneCall(telephone);
		options.setServiceProviderId(providerFor(communityId, telephone));
		IncomingCallEvent offer = new IncomingCallEvent("incomingCall", callId, callerId, communityId,
				caller == null ? callerId : caller.getDisplayName(), video, telephone, calledAddressUri, List.of());
		CallInternal call = new CallInternal(manager(), callId, options, communityId, local, offer);
		ParticipantInternal p = call.add(callerId, caller);
		p.setModerator(true);
		p.setState(State.CONNECTED);
		manager().register(call);
		manager().deliver(offer, true);
		return callId;
	}

	private static String providerFor(String communityId, boolean telephone) {
		List<ServiceProvider> providers = providers().getProviders(communityId);
		for (ServiceProvider p : providers) {
			if (telephone ? p.isTelUriSupported() : p.isCapabilitySupported("audio")) {
				return p.getId();
			}
		}
		return providers.isEmpty() ? null : providers.get(0).getId();
	}

	/** An invited callee answers. */
	public static void answer(String callId, String participantId) {
		call(callId).answer(participantId, true);
	}

	/** An invited callee declines; the call ends if no one else is left. */
	public static void declineInvitation(String callId, String participantId) {
		call(callId).answer(participantId, false);
	}

	/** A participant leaves; the call ends if no remote participant is left. */
	public static void hangUp(String callId, String participantId) {
		call(callId).leave(participantId);
	}

	/** Another person joins the call. */
	public static void addParticipant(String callId, String personId) {
		CallInternal call = call(callId);
		call.add(personId, PeopleUtil.getPerson(personId, call.getCommunityId()));
		call.fire(new ParticipantAddedEvent(callId, personId));
		call.connect(personId);
	}

	public static void moderator(String callId, String participantId, boolean added) {
		orFail(() -> {
			call(callId).setModerator(participantId, added);
			return null;
		});
	}

	/** A participant begins (talking true) or ends talking. */
	public static void talk(String callId, String participantId, boolean talking) {
		call(callId).talk(participantId, talking);
	}

	public static void requestVideo(String callId) {
		CallInternal call = call(callId);
		call.fire("callRequestVideo", call.remoteId(true), null);
	}

	public static void endVideo(String callId) {
		CallInternal call = call(callId);
		call.stopVideo("callEndVideo", call.remoteId(true));
	}

	public static void denyVideo(String callId) {
		CallInternal call = call(callId);
		call.stopVideo("callDenyVideo", call.remoteId(true));
	}

	/** The server moves the local side of the call to the device with this address. */
	public static void transferToDevice(String callId, String addressUri) {
		CallInternal call = call(callId);
		CallEvent e = new CallEvent("callTransferred", callId, call.getLocalParticipant().getId());
		e.setReason("callTransferredToDevice");
		e.setAddressUri(addressUri);
		call.fire(e);
	}

	public static void callProperties(String callId, Properties properties) {
		call(callId).fire(new CallPropertiesEvent(callId, properties));
	}

	/** A "callServiceError"; global when callId names no call. */
	public static void serviceError(String callId, String severity, String details, String reason) {
		ServiceErrorEvent e = new ServiceErrorEvent("callServiceError", callId, severity, details, reason);
		CallInternal call = manager().getCall(callId);
		if (call == null) {
			manager().deliver(e, true);
		} else {
			call.fire(e);
		}
	}

	/** Service types: "typeTelephony", "typeSoftphone", "typeAudioVideo". */
	public static void serviceAvailable(String serviceType, String providerId, String communityId) {
		providers().serviceAvailable(serviceType, providerId, communityId);
		manager().deliver(new ServiceEvent("serviceAvailable", serviceType, providerId, communityId), true);
	}

	public static void serviceUnavailable(String serviceType, String providerId, String communityId) {
		manager().serviceUnavailable(serviceType, providerId, communityId, null);
	}

	/** A device event such as "microphoneMuted" or "endLocalVideoPreview". */
	public static void deviceEvent(String type) {
		manager().deliver(new DeviceEvent(type));
	}

	private static CallManagerImpl manager() {
		return CallManagerImpl.getInstance();
	}

	private static ServiceProviderManager providers() {
		return ProviderFactory.getInstance().createServiceProviderManager();
	}

	private static CallInternal call(String callId) {
		CallInternal call = manager().getCall(callId);
		if (call == null) {
			throw new IllegalArgumentException("No call " + callId);
		}
		return call;
	}

	private interface Action<T> {
		T run() throws TelephonyServiceException;
	}

	private static <T> T orFail(Action<T> action) {
		try {
			return action.run();
		} catch (TelephonyServiceException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}
}
