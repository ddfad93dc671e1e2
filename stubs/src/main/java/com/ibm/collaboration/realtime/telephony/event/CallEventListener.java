// Stand-in for the telephony core's call event listener: global events and events of one call.
package com.ibm.collaboration.realtime.telephony.event;

import com.ibm.collaboration.realtime.telephony.exception.TelephonyServiceException;

public interface CallEventListener {
	void processGlobalCallEvent(CallEvent event) throws TelephonyServiceException;

	void processLocalCallEvent(CallEvent event) throws TelephonyServiceException;
}
