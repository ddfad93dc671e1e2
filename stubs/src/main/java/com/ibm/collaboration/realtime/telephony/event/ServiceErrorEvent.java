// Stand-in for the telephony core's service error event with a severity ("severe", "info", ...).
package com.ibm.collaboration.realtime.telephony.event;

public class ServiceErrorEvent extends CallEvent {
	private final String severity;

	public ServiceErrorEvent(String eventType, String callId, String severity, String details, String reason) {
		super(eventType, callId, null);
		this.severity = severity;
		setDetails(details);
		setReason(reason);
	}

	public String getSeverity() {
		return severity;
	}
}
