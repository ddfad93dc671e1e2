package com.ibm.collaboration.realtime.telephony.ui;

import com.ibm.collaboration.realtime.telephony.Call;
import com.ibm.collaboration.realtime.telephony.internal.util.TelephonyCoreUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The calls the plug-in placed or accepted, by call id, while the call manager
 * knows them.
 */
public class CallHandler {
	/**
	 * Insertion order is kept, so getActiveCall gives the earliest added connected call.
	 */
	private static final Set<String> callIds = Collections.synchronizedSet(new LinkedHashSet<String>());
	/**
	 * Calls marked ready by setCallReady; video can start only on these.
	 */
	private static final Set<String> readyCalls = Collections.synchronizedSet(new HashSet<String>());
	/** Calls the local user placed to one person. */
	private static final Set<String> oneToOneCalls = Collections.synchronizedSet(new HashSet<String>());

	/**
	 * Takes a call into the plug-in's calls; done before the call manager makes
	 * it, since its first events come while it is made.
	 */
	static void addCall(String callId, boolean placedToOne) {
		callIds.add(callId);
		if (placedToOne) {
			oneToOneCalls.add(callId);
		}
	}

	static void removeCall(String callId) {
		callIds.remove(callId);
		readyCalls.remove(callId);
		oneToOneCalls.remove(callId);
	}

	public static Call getCall(String callId) {
		// Only ids taken in by addCall reach the call manager; a null id gives null.
		return callId != null && callIds.contains(callId) ? TelephonyCallHandler.getCallManager().getCall(callId) : null;
	}

	/**
	 * @return the first connected call, or null
	 */
	public static Call getActiveCall() {
		List connected = getConnectedCalls();
		return connected.isEmpty() ? null : (Call) connected.get(0);
	}

	public static List getConnectedCalls() {
		List<Call> connected = new ArrayList<Call>();
		// Iterates a snapshot, so other threads may add or remove calls meanwhile without holding
		// the set's lock.
		for (String callId : callIds.toArray(new String[0])) {
			Call call = getCall(callId);
			if (call != null && call.isActive()) {
				connected.add(call);
			}
		}
		return connected;
	}

	public static String getCommunityIdFromCallId(String callId) {
		return TelephonyCoreUtil.getCallCommunityId(callId);
	}

	public static boolean isCallActive(String callId) {
		Call call = getCall(callId);
		return call != null && call.isActive();
	}

	public static void setCallReady(String callId, boolean ready) {
		if (ready) {
			readyCalls.add(callId);
		} else {
			readyCalls.remove(callId);
		}
	}

	public static boolean canStartVideo(String callId) {
		Call call = getCall(callId);
		// Video needs both the ready mark and the call's own consent.
		return call != null && readyCalls.contains(callId) && call.canStartVideo();
	}

	/**
	 * @return true if the active call is one the local user placed to one person
	 *         and has since become a conference
	 */
	public static boolean localUserConvertedCallToNWay() {
		Call call = getActiveCall();
		// Accepted incoming calls are never in oneToOneCalls, so this is false for them.
		return call != null && oneToOneCalls.contains(call.getId()) && call.isConferenceCall();
	}
}
