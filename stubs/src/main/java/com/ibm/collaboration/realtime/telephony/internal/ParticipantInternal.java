// Stand-in for the telephony core's participant of one call: its person, state, moderator flag and whether it talks.
package com.ibm.collaboration.realtime.telephony.internal;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import org.eclipse.jface.resource.ImageDescriptor;

import com.ibm.collaboration.realtime.people.Person;
import com.ibm.collaboration.realtime.telephony.Participant;

public class ParticipantInternal implements Participant {
	enum State { INVITED, CONNECTED, DECLINED, DISCONNECTED }

	private final PropertyChangeSupport changes = new PropertyChangeSupport(this);
	private final String id;
	private final String callId;
	private final Person person;
	private State state = State.INVITED;
	private boolean moderator;
	private boolean talking;

	ParticipantInternal(String id, String callId, Person person) {
		this.id = id;
		this.callId = callId;
		this.person = person;
	}

	public String getId() {
		return id;
	}

	public String getCallId() {
		return callId;
	}

	/** The host's person for this participant (null for an unknown party). */
	public Person getPerson() {
		return person;
	}

	public boolean isConnected() {
		return state == State.CONNECTED;
	}

	public boolean isDeclined() {
		return state == State.DECLINED;
	}

	/** The stand-in never holds a participant's media. */
	public boolean isPaused() {
		return false;
	}

	public boolean isTalking() {
		return talking;
	}

	/** The stand-in moves no participant to another device. */
	public boolean isTransfered() {
		return false;
	}

	public boolean isModerator() {
		return moderator;
	}

	/** No picture of its own: the person's directory picture is used. */
	public ImageDescriptor getImage() {
		return null;
	}

	public void addPropertyChangeListener(PropertyChangeListener listener) {
		changes.addPropertyChangeListener(listener);
	}

	public void removePropertyChangeListener(PropertyChangeListener listener) {
		changes.removePropertyChangeListener(listener);
	}

	State getState() {
		return state;
	}

	void setState(State newState) {
		State old = state;
		state = newState;
		changes.firePropertyChange("PARTICIPANT_STATUS", old, newState);
	}

	void setTalking(boolean nowTalking) {
		boolean old = talking;
		talking = nowTalking;
		changes.firePropertyChange("PARTICIPANT_IS_TALKING", old, nowTalking);
	}

	void setModerator(boolean moderator) {
		this.moderator = moderator;
	}
}
