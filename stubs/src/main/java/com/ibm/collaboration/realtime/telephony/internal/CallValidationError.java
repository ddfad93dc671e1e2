// Stand-in for the telephony core's call validation error: title and message.
package com.ibm.collaboration.realtime.telephony.internal;

public class CallValidationError {
	private final String title;
	private final String message;

	public CallValidationError(int severity, String title, String message) {
		this.title = title;
		this.message = message;
	}

	public String getTitle() {
		return title;
	}

	public String getMessage() {
		return message;
	}
}
