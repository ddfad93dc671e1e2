// Stand-in for the telephony core's event for a participant added to a call.
package com.ibm.collaboration.realtime.telephony.event;

public class ParticipantAddedEvent extends CallEvent {
	public ParticipantAddedEvent(String callId, String participantId) {
		super("participantAdded", callId, participantId);
	}
}
