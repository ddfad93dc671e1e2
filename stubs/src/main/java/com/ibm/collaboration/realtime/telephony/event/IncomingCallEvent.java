// Stand-in for the telephony core's event of a call offered to the local user (and its acceptance).
package com.ibm.collaboration.realtime.telephony.event;

import java.util.List;

public class IncomingCallEvent extends CallEvent {
	private final String communityId;
	private final String callerName;
	private final boolean video;
	private final boolean telephone;
	private final List<String> conferenceParticipantIds;
	private String calledAddressUri;

	public IncomingCallEvent(String eventType, String callId, String participantId, String communityId,
			String callerName, boolean video, boolean telephone, String calledAddressUri,
			List<String> conferenceParticipantIds) {
		super(eventType, callId, participantId);
		this.communityId = communityId;
		this.callerName = callerName;
		this.video = video;
		this.telephone = telephone;
		this.calledAddressUri = calledAddressUri;
		this.conferenceParticipantIds = conferenceParticipantIds;
	}

	/** The same offer under another event type and participant. */
	public IncomingCallEvent(String eventType, String participantId, IncomingCallEvent offer) {
		this(eventType, offer.getCallId(), participantId, offer.communityId, offer.callerName, offer.video,
				offer.telephone, offer.calledAddressUri, offer.conferenceParticipantIds);
	}

	/** The call takes place in a place named by its call id. */
	public String getPlaceId() {
		return getCallId();
	}

	public boolean isAudioCall() {
		return !telephone;
	}

	public boolean isVideoCall() {
		return video;
	}

	public boolean isTelephoneCall() {
		return telephone;
	}

	public boolean isConferenceCall() {
		return !conferenceParticipantIds.isEmpty();
	}

	public String getCalledAddressUri() {
		return calledAddressUri;
	}

	public void setCalledAddressUri(String calledAddressUri) {
		this.calledAddressUri = calledAddressUri;
	}

	public List<String> getConferenceParticipantIds() {
		return conferenceParticipantIds;
	}

	public String getCommunityId() {
		return communityId;
	}

	public String getCallerName() {
		return callerName;
	}
}
