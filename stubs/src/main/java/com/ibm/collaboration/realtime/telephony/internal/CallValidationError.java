// Stand-in for the telephony core's call validation error: severity, title and message.
package com.ibm.collaboration.realtime.telephony.internal;

public class CallValidationError {
	private final int severity;
	private final String title;
	private final String message;

	public CallValidationError(int severity, String title, String message) {
		this.severity = severity;
		this.title = title;
		this.message = message;
	}

	public int getSeverity() {
		return severity;
	}

	public String getTitle() {
		return title;
	}

	public String getMessage() {
		return message;
	}
}
