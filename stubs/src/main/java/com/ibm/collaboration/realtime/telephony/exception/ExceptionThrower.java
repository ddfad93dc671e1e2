// Stand-in for the telephony core's helper that raises a checked error as an unchecked one.
package com.ibm.collaboration.realtime.telephony.exception;

public final class ExceptionThrower {
	private ExceptionThrower() {
	}

	public static void throwRuntimeException(Exception e) {
		throw new IllegalArgumentException(e.getMessage(), e);
	}
}
