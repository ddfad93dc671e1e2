package com.ibm.collaboration.realtime.telephony.ui.extension;

import com.ibm.collaboration.realtime.telephony.event.CallEventListener;

/**
 * A call event listener that call actions run calls through, known by its type.
 */
public interface CallEventListenerActionRunnable extends CallEventListener {
	/**
	 * The interface fixes no set of values; each implementer supplies its own.
	 */
	String getType();
}
