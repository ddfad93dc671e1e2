// Stand-in for the telephony core's call participant.
package com.ibm.collaboration.realtime.telephony;

public interface Participant {
	String getId();
}
