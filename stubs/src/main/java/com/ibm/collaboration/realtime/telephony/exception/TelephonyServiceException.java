// Stand-in for the telephony core's checked error of any call or device operation.
package com.ibm.collaboration.realtime.telephony.exception;

public class TelephonyServiceException extends Exception {
	private static final long serialVersionUID = 1L;

	public TelephonyServiceException(String message) {
		super(message);
	}
}
