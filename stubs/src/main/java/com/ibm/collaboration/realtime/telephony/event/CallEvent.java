// Stand-in for the telephony core's call event: type, call, participant, reason, details, address.
package com.ibm.collaboration.realtime.telephony.event;

public class CallEvent {
	private String eventType;
	private String callId;
	private String participantId;
	private String reason;
	private String details;
	private String addressUri;

	CallEvent() {
	}

	public CallEvent(String eventType, String callId, String participantId) {
		this.eventType = eventType;
		this.callId = callId;
		this.participantId = participantId;
	}

	public String getEventType() {
		return eventType;
	}

	public void setEventType(String eventType) {
		this.eventType = eventType;
	}

	public String getCallId() {
		return callId;
	}

	public void setCallId(String callId) {
		this.callId = callId;
	}

	public String getParticipantId() {
		return participantId;
	}

	public void setParticipantId(String participantId) {
		this.participantId = participantId;
	}

	public String getReason() {
		return reason;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}

	public String getDetails() {
		return details;
	}

	public void setDetails(String details) {
		this.details = details;
	}

	public String getAddressUri() {
		return addressUri;
	}

	public void setAddressUri(String addressUri) {
		this.addressUri = addressUri;
	}
}
