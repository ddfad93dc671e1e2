// Stand-in for the telephony core's call: participants by id, moderators, video state, ending.
package com.ibm.collaboration.realtime.telephony.internal;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.ibm.collaboration.realtime.people.Person;
import com.ibm.collaboration.realtime.telephony.Call;
import com.ibm.collaboration.realtime.telephony.Participant;
import com.ibm.collaboration.realtime.telephony.event.CallEvent;
import com.ibm.collaboration.realtime.telephony.event.IncomingCallEvent;
import com.ibm.collaboration.realtime.telephony.exception.InactiveCallException;
import com.ibm.collaboration.realtime.telephony.exception.TelephonyServiceException;
import com.ibm.collaboration.realtime.telephony.internal.ParticipantInternal.State;

public class CallInternal implements Call {
	private final CallManagerImpl manager;
	private final String id;
	private final CallOptionsInternal options;
	private final String communityId;
	private final String localId;
	/** The offer of an incoming call, null for a call made here. */
	private final IncomingCallEvent offer;
	private final Map<String, ParticipantInternal> participants = new LinkedHashMap<>();
	private boolean accepted;
	private boolean ready;
	private boolean videoRunning;
	private boolean ended;

	CallInternal(CallManagerImpl manager, String id, CallOptionsInternal options, String communityId, Person local,
			IncomingCallEvent offer) {
		this.manager = manager;
		this.id = id;
		this.options = options;
		this.communityId = communityId;
		this.localId = local.getId();
		this.offer = offer;
		add(localId, local).setModerator(offer == null);
	}

	public String getId() {
		return id;
	}

	public String getCommunityId() {
		return communityId;
	}

	public CallOptionsInternal getCallOptions() {
		return options;
	}

	public ParticipantInternal getLocalParticipant() {
		return participant(localId);
	}

	public synchronized List<Participant> getParticipants() throws InactiveCallException {
		if (ended) {
			throw new InactiveCallException(id);
		}
		List<Participant> in = new ArrayList<>();
		for (ParticipantInternal p : participants.values()) {
			if (p.getState() == State.INVITED || p.getState() == State.CONNECTED) {
				in.add(p);
			}
		}
		return in;
	}

	public ParticipantInternal getParticipant(String participantId) {
		return participant(participantId);
	}

	public synchronized List<Participant> getModerators() {
		List<Participant> moderators = new ArrayList<>();
		for (ParticipantInternal p : participants.values()) {
			if (p.isModerator()) {
				moderators.add(p);
			}
		}
		return moderators;
	}

	public void addModerator(String participantId) throws TelephonyServiceException {
		setModerator(participantId, true);
	}

	public void removeModerator(String participantId) throws TelephonyServiceException {
		setModerator(participantId, false);
	}

	public synchronized boolean isActive() {
		return !ended;
	}

	public synchronized boolean isEnded() {
		return ended;
	}

	public boolean isAudioCall() {
		return options.isAudioCall();
	}

	public synchronized boolean isVideoCall() {
		return options.isVideoCall() || videoRunning;
	}

	public boolean isTelephoneCall() {
		return options.isTelephoneCall();
	}

	public synchronized boolean isConferenceCall() {
		return participants.size() > 2;
	}

	/** Everyone ever invited, the local participant included. */
	public synchronized int getParticipantInvitedCount() {
		return participants.size();
	}

	/** Only telephone calls can be moved to another device. */
	public boolean isCapabilitySupported(String capability) {
		return "transferCall".equals(capability) && isTelephoneCall();
	}

	public synchronized boolean canStartVideo() {
		return !ended && getLocalParticipant().isConnected() && !videoRunning;
	}

	public void startVideo() throws TelephonyServiceException {
		synchronized (this) {
			if (!canStartVideo()) {
				throw new TelephonyServiceException("Video cannot start in call " + id);
			}
			videoRunning = true;
		}
	}

	public void stopVideo() throws TelephonyServiceException {
		stopVideo("callEndVideo", null);
	}

	/** The local participant leaves, then the call terminates; nothing happens once ended. */
	public void end() {
		synchronized (this) {
			if (ended) {
				return;
			}
			ended = true;
			videoRunning = false;
		}
		getLocalParticipant().setState(State.DISCONNECTED);
		fire("participantDisconnected", localId, null);
		fire("callTerminated", localId, null);
		manager.forget(id);
	}

	/** Events of an incoming call not yet accepted are global, all others local. */
	synchronized boolean isRinging() {
		return offer != null && !accepted;
	}

	synchronized ParticipantInternal participant(String participantId) {
		return participants.get(participantId);
	}

	synchronized ParticipantInternal add(String participantId, Person person) {
		ParticipantInternal p = new ParticipantInternal(participantId, id, person);
		participants.put(participantId, p);
		return p;
	}

	/** The first remote participant connected (or, unless connectedOnly, still invited), or null. */
	synchronized String remoteId(boolean connectedOnly) {
		for (ParticipantInternal p : participants.values()) {
			if (!p.getId().equals(localId) && (p.isConnected() || !connectedOnly && p.getState() == State.INVITED)) {
				return p.getId();
			}
		}
		return null;
	}

	CallEvent fire(String type, String participantId, String reason) {
		CallEvent e = new CallEvent(type, id, participantId);
		e.setReason(reason);
		fire(e);
		return e;
	}

	void fire(CallEvent e) {
		manager.deliver(e, isRinging());
	}

	void connect(String participantId) {
		participant(participantId).setState(State.CONNECTED);
		fire("participantConnected", participantId, null);
		boolean nowReady;
		synchronized (this) {
			nowReady = !ready && getLocalParticipant().isConnected() && remoteId(true) != null;
			ready |= nowReady;
		}
		if (nowReady) {
			fire("callReady", null, null);
		}
	}

	void accept() throws TelephonyServiceException {
		synchronized (this) {
			if (!isRinging() || ended) {
				throw new TelephonyServiceException("No incoming call " + id + " to answer");
			}
			accepted = true;
		}
		manager.deliver(new IncomingCallEvent("incomingCallAccepted", localId, offer), true);
		connect(localId);
	}

	/** A remote participant answers (or declines) its invitation. */
	void answer(String participantId, boolean yes) {
		ParticipantInternal p = participant(participantId);
		if (p == null || p.getState() != State.INVITED) {
			throw new IllegalStateException(participantId + " has no open invitation in call " + id);
		}
		if (yes) {
			fire("participantInviteAccepted", participantId, null);
			connect(participantId);
		} else {
			p.setState(State.DECLINED);
			fire("participantInviteDeclined", participantId, null);
			endIfAlone();
		}
	}

	void leave(String participantId) {
		ParticipantInternal p = participant(participantId);
		if (p == null || participantId.equals(localId)) {
			end();
			return;
		}
		p.setState(State.DISCONNECTED);
		fire("participantDisconnected", participantId, null);
		endIfAlone();
	}

	/** The call ends when no remote participant is left. */
	void endIfAlone() {
		if (remoteId(false) == null) {
			end();
		}
	}

	/** Ends a ringing call for the local user with the given event (rejected or redirected). */
	void refuse(String type, String addressUri) throws TelephonyServiceException {
		synchronized (this) {
			if (!isRinging() || ended) {
				throw new TelephonyServiceException("No incoming call " + id + " to refuse");
			}
			ended = true;
		}
		getLocalParticipant().setState(State.DECLINED);
		CallEvent e = new CallEvent(type, id, localId);
		e.setAddressUri(addressUri);
		fire(e);
		manager.forget(id);
	}

	void setModerator(String participantId, boolean moderator) throws TelephonyServiceException {
		ParticipantInternal p = participant(participantId);
		if (ended || p == null) {
			throw new TelephonyServiceException("No participant " + participantId + " in call " + id);
		}
		p.setModerator(moderator);
		fire(moderator ? "participantModeratorAdded" : "participantModeratorRemoved", participantId, null);
	}

	/** The participant begins or ends talking. */
	void talk(String participantId, boolean talking) {
		participant(participantId).setTalking(talking);
		fire(talking ? "participantBeginTalking" : "participantEndTalking", participantId, null);
	}

	/** Video stops with the given event from the given participant; ending video that is not running does nothing. */
	void stopVideo(String type, String participantId) {
		boolean wasRunning;
		synchronized (this) {
			wasRunning = videoRunning;
			videoRunning = false;
		}
		if (wasRunning || !"callEndVideo".equals(type)) {
			fire(type, participantId, null);
		}
	}
}
