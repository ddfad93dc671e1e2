// Stand-in for the telephony core's error for a parameter that breaks an assertion.
package com.ibm.collaboration.realtime.telephony.exception;

public class InvalidParameterException extends TelephonyServiceException {
	private static final long serialVersionUID = 1L;

	public InvalidParameterException(String message) {
		super(message);
	}
}
