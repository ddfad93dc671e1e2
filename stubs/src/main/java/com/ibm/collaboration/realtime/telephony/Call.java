// Stand-in for the telephony core's call: its participants, moderators, kind and video state.
package com.ibm.collaboration.realtime.telephony;

import java.util.List;

import com.ibm.collaboration.realtime.telephony.exception.InactiveCallException;
import com.ibm.collaboration.realtime.telephony.exception.TelephonyServiceException;

public interface Call {
	String getId();

	CallOptions getCallOptions();

	Participant getLocalParticipant() throws TelephonyServiceException;

	/** The participants still in the call (invited or connected). */
	List<Participant> getParticipants() throws InactiveCallException;

	Participant getParticipant(String participantId);

	List<Participant> getModerators();

	void addModerator(String participantId) throws TelephonyServiceException;

	void removeModerator(String participantId) throws TelephonyServiceException;

	boolean isActive();

	boolean isEnded();

	boolean isAudioCall();

	boolean isVideoCall();

	boolean isTelephoneCall();

	boolean isConferenceCall();

	int getParticipantInvitedCount();

	boolean isCapabilitySupported(String capability);

	boolean canStartVideo();

	void startVideo() throws TelephonyServiceException;

	void stopVideo() throws TelephonyServiceException;

	void end() throws TelephonyServiceException;
}
