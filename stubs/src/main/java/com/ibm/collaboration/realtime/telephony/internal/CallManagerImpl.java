// Stand-in for the telephony core's call manager: calls by id, listeners, and the server-side settings it is given.
package com.ibm.collaboration.realtime.telephony.internal;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.ibm.collaboration.realtime.people.PeopleUtil;
import com.ibm.collaboration.realtime.people.Person;
import com.ibm.collaboration.realtime.telephony.Address;
import com.ibm.collaboration.realtime.telephony.CallOptions;
import com.ibm.collaboration.realtime.telephony.EndpointDescriptor;
import com.ibm.collaboration.realtime.telephony.device.DeviceEvent;
import com.ibm.collaboration.realtime.telephony.device.DeviceEventListener;
import com.ibm.collaboration.realtime.telephony.event.CallEvent;
import com.ibm.collaboration.realtime.telephony.event.CallEventListener;
import com.ibm.collaboration.realtime.telephony.event.ServiceEvent;
import com.ibm.collaboration.realtime.telephony.exception.TelephonyServiceException;
import com.ibm.collaboration.realtime.telephony.internal.device.AudioVideoDeviceController;
import com.ibm.collaboration.realtime.telephony.internal.provider.ProviderFactory;
import com.ibm.collaboration.realtime.telephony.internal.provider.ServiceProvider;

public class CallManagerImpl implements CallManagerInternal {
	private static final Logger LOGGER = Logger.getLogger(CallManagerImpl.class.getName());
	private static final CallManagerImpl INSTANCE = new CallManagerImpl();
	private static final Set<String> CAPABILITIES = Set.of("avDeviceControl", "incomingCallTimeout", "setAudioPort",
			"setVideoPort", "sipUri");

	private final Map<String, CallInternal> calls = new ConcurrentHashMap<>();
	private final List<CallEventListener> callListeners = new CopyOnWriteArrayList<>();
	private final Map<String, CallEventListener> listenersByCall = new ConcurrentHashMap<>();
	private final List<DeviceEventListener> deviceListeners = new CopyOnWriteArrayList<>();
	private final AudioVideoDeviceController devices = new AudioVideoDeviceController(this::deliver);
	private volatile List<EndpointDescriptor> serverEndpoints = List.of();
	private volatile int incomingCallTimeoutSeconds;
	volatile boolean autoAnswer = true;

	private CallManagerImpl() {
	}

	public static CallManagerImpl getInstance() {
		return INSTANCE;
	}

	/** Supported unless the system property "stubs.callManager.ID" says otherwise. */
	public boolean isCapabilitySupported(String capability) {
		return Boolean.parseBoolean(System.getProperty("stubs.callManager." + capability,
				String.valueOf(CAPABILITIES.contains(capability))));
	}

	public void setAudioPort(String port) {
	}

	public void setVideoPort(String port) {
	}

	public void setIncomingCallTimeoutSeconds(int seconds) {
		incomingCallTimeoutSeconds = seconds;
	}

	public int getIncomingCallTimeoutSeconds() {
		return incomingCallTimeoutSeconds;
	}

	public AudioVideoDeviceController getAudioVideoDeviceController() {
		return devices;
	}

	public List<EndpointDescriptor> getEndpoints() {
		return new ArrayList<>(serverEndpoints);
	}

	public List<EndpointDescriptor> getObsoleteEndpoints(List<EndpointDescriptor> endpoints) {
		List<EndpointDescriptor> obsolete = new ArrayList<>();
		for (EndpointDescriptor ep : endpoints) {
			if (!ep.isUserDefined() && !ep.isComputer() && !knows(ep.getKey())) {
				obsolete.add(ep);
			}
		}
		return obsolete;
	}

	private boolean knows(String key) {
		for (EndpointDescriptor ep : serverEndpoints) {
			if (ep.getKey().equals(key)) {
				return true;
			}
		}
		return false;
	}

	public void saveEndpoints(List<EndpointDescriptor> endpoints) {
		serverEndpoints = List.copyOf(endpoints);
	}

	public void setPreferredEndpoint(EndpointDescriptor preferred, EndpointDescriptor alternate, boolean manual) {
	}

	public void addCallEventListener(CallEventListener listener) {
		callListeners.add(listener);
	}

	public void removeCallEventListener(CallEventListener listener) {
		callListeners.remove(listener);
	}

	public void setCallEventListener(String callId, CallEventListener listener) {
		if (listener == null) {
			listenersByCall.remove(callId);
		} else {
			listenersByCall.put(callId, listener);
		}
	}

	public void addDeviceEventListener(DeviceEventListener listener) {
		deviceListeners.add(listener);
	}

	public void removeDeviceEventListener(DeviceEventListener listener) {
		deviceListeners.remove(listener);
	}

	public CallInternal getCall(String callId) {
		return callId == null ? null : calls.get(callId);
	}

	public CallInternal createCall(String callId, CallOptions options) throws TelephonyServiceException {
		CallOptionsInternal o = (CallOptionsInternal) options;
		Person[] callees = o.getCallees();
		if (callId == null || calls.containsKey(callId) || callees == null || callees.length == 0) {
			throw new TelephonyServiceException("Cannot make call " + callId);
		}
		String communityId = callees[0].getCommunityId();
		CallInternal call = new CallInternal(this, callId, o, communityId, localPerson(communityId), null);
		calls.put(callId, call);
		List<String> invited = new ArrayList<>();
		for (Person callee : callees) {
			if (call.participant(callee.getId()) == null) {
				call.add(callee.getId(), callee);
				invited.add(callee.getId());
				call.fire("participantInvited", callee.getId(), null);
			}
		}
		call.connect(call.getLocalParticipant().getId());
		if (autoAnswer) {
			for (String id : invited) {
				if (call.isEnded()) {
					break;
				}
				call.answer(id, true);
			}
		}
		return call;
	}

	void register(CallInternal call) {
		calls.put(call.getId(), call);
	}

	public void acceptIncomingCall(String callId, Address localAddress, String title) throws TelephonyServiceException {
		existing(callId).accept();
	}

	public void forwardIncomingCall(String callId, String addressUri) throws TelephonyServiceException {
		existing(callId).refuse("incomingCallRedirected", addressUri);
	}

	public void rejectIncomingCall(String callId) throws TelephonyServiceException {
		existing(callId).refuse("callTerminated", null);
	}

	CallInternal existing(String callId) throws TelephonyServiceException {
		CallInternal call = getCall(callId);
		if (call == null) {
			throw new TelephonyServiceException("No call " + callId);
		}
		return call;
	}

	static Person localPerson(String communityId) throws TelephonyServiceException {
		Person local = PeopleUtil.getLocalPerson(communityId);
		if (local == null) {
			throw new TelephonyServiceException("No local user in community " + communityId);
		}
		return local;
	}

	/** At logout every call of the community ends and its services become unavailable, with the reason "unavailableLogout". */
	public void logout(String communityId) {
		for (CallInternal call : calls.values()) {
			if (Objects.equals(call.getCommunityId(), communityId)) {
				call.end();
			}
		}
		for (ServiceProvider p : ProviderFactory.getInstance().createServiceProviderManager().getProviders(communityId)) {
			for (String type : p.getServiceTypes()) {
				serviceUnavailable(type, p.getId(), communityId, "unavailableLogout");
			}
		}
	}

	/** The reason is null for an outage. */
	void serviceUnavailable(String serviceType, String providerId, String communityId, String reason) {
		ProviderFactory.getInstance().createServiceProviderManager().serviceUnavailable(serviceType, providerId, communityId);
		ServiceEvent event = new ServiceEvent("serviceUnavailable", serviceType, providerId, communityId);
		event.setReason(reason);
		deliver(event, true);
	}

	void forget(String callId) {
		calls.remove(callId);
	}

	/**
	 * Global events go to processGlobalCallEvent of every listener added, the others to processLocalCallEvent of
	 * the call's own listener, else of every listener added.
	 */
	void deliver(CallEvent event, boolean global) {
		CallEventListener own = global || event.getCallId() == null ? null : listenersByCall.get(event.getCallId());
		for (CallEventListener l : own != null ? List.of(own) : callListeners) {
			try {
				if (global) {
					l.processGlobalCallEvent(event);
				} else {
					l.processLocalCallEvent(event);
				}
			} catch (Exception e) {
				LOGGER.log(Level.WARNING, "Listener failed on " + event.getEventType(), e);
			}
		}
	}

	void deliver(DeviceEvent event) {
		for (DeviceEventListener l : deviceListeners) {
			try {
				l.processDeviceEvent(event);
			} catch (Exception e) {
				LOGGER.log(Level.WARNING, "Listener failed on " + event.getEventType(), e);
			}
		}
	}
}
