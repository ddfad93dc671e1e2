// Stand-in for the telephony core's factory of blank call events.
package com.ibm.collaboration.realtime.telephony.event;

public final class CallEventFactory {
	private static final CallEventFactory INSTANCE = new CallEventFactory();

	private CallEventFactory() {
	}

	public static CallEventFactory getInstance() {
		return INSTANCE;
	}

	public CallEvent createCallEvent() {
		return new CallEvent();
	}
}
