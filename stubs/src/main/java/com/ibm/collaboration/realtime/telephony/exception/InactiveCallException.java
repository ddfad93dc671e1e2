// Stand-in for the telephony core's error raised by a call that has ended.
package com.ibm.collaboration.realtime.telephony.exception;

public class InactiveCallException extends TelephonyServiceException {
	private static final long serialVersionUID = 1L;

	public InactiveCallException(String callId) {
		super("Call " + callId + " is not active");
	}
}
