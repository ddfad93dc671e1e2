// Stand-in for the telephony core's call helper: the kind of call the options describe.
package com.ibm.collaboration.realtime.telephony.internal.util;

import com.ibm.collaboration.realtime.telephony.internal.CallOptionsInternal;

public final class CallUtil {
	private CallUtil() {
	}

	/** "c2c" for a telephone (click-to-call) call, else "video" or "audio". */
	public static String getCallType(CallOptionsInternal options) {
		if (options.isTelephoneCall()) {
			return "c2c";
		}
		return options.isVideoCall() ? "video" : "audio";
	}
}
