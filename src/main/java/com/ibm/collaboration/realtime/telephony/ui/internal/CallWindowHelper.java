package com.ibm.collaboration.realtime.telephony.ui.internal;

import com.ibm.collaboration.realtime.telephony.Call;
import com.ibm.collaboration.realtime.telephony.Participant;
import com.ibm.collaboration.realtime.telephony.exception.InactiveCallException;
import com.ibm.collaboration.realtime.telephony.exception.TelephonyServiceException;
import com.ibm.collaboration.realtime.telephony.internal.ParticipantInternal;
import com.ibm.collaboration.realtime.telephony.ui.CallWindow;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The participants a call window shows: those of its call, less the ones
 * removed from the window.
 */
public class CallWindowHelper {
	private final CallWindow window;
	private final String initiatorId;
	/**
	 * Ids are never cleared, so a removed participant stays hidden even if the call lists them
	 * again.
	 */
	private final Set<String> removedIds = ConcurrentHashMap.newKeySet();
	/**
	 * Replaced whole, never changed in place, so readers on other threads iterate a list that does
	 * not move under them.
	 */
	private volatile List<ParticipantInternal> participants = new ArrayList<ParticipantInternal>();
	private volatile ParticipantInternal localParticipant;

	/**
	 * @param initiatorId the caller of an incoming call, null for a call the local user placed
	 */
	public CallWindowHelper(CallWindow window, String initiatorId) {
		this.window = window;
		this.initiatorId = initiatorId;
	}

	/**
	 * Takes the participants of the window's call again.
	 */
	public void update() {
		Call call = window.getCall();
		if (call == null) {
			return;
		}
		// Built aside and assigned at the end. If the call went inactive, the previous list is
		// kept.
		List<ParticipantInternal> list = new ArrayList<ParticipantInternal>();
		try {
			for (Participant p : call.getParticipants()) {
				if (!removedIds.contains(p.getId())) {
					// Every participant of the call must be a ParticipantInternal.
					list.add((ParticipantInternal) p);
				}
			}
		} catch (InactiveCallException e) {
			return;
		}
		participants = list;
	}

	public void removeParticipant(String participantId) {
		removedIds.add(participantId);
		update();
	}

	/** The local participant, still known after the call ended. */
	public ParticipantInternal getLocalParticipant() {
		Call call = window.getCall();
		try {
			if (call != null) {
				// Cached, so after the call ends or fails the last known local participant is
				// returned; null if none was ever read.
				localParticipant = (ParticipantInternal) call.getLocalParticipant();
			}
		} catch (TelephonyServiceException e) {
			// The last one known is kept
		}
		return localParticipant;
	}

	public ParticipantInternal getParticipantById(String participantId) {
		for (ParticipantInternal p : participants) {
			if (p.getId().equals(participantId)) {
				return p;
			}
		}
		return null;
	}

	public int getParticipantCount() {
		return participants.size();
	}

	public ParticipantInternal[] getParticipants() {
		return participants.toArray(new ParticipantInternal[0]);
	}

	public ParticipantInternal getInitiatorParticipant() {
		// A null initiator means the local user placed the call. Otherwise the lookup returns null
		// if the caller is removed or not listed.
		return initiatorId == null ? getLocalParticipant() : getParticipantById(initiatorId);
	}
}
