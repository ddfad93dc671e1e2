// Stand-in for the telephony core's call options implementation: holds what it is given.
package com.ibm.collaboration.realtime.telephony.internal;

import java.util.Properties;

import com.ibm.collaboration.realtime.people.Person;
import com.ibm.collaboration.realtime.telephony.CallManager;

public class CallOptionsImpl implements CallOptionsInternal {
	private static final String PROVIDER = "ServiceProviderId";
	private final Properties properties = new Properties();
	private Person[] callees = new Person[0];
	private boolean audio;
	private boolean video;
	private boolean telephone;
	private CallManager callManager;

	public Properties getProperties() {
		return properties;
	}

	public Person[] getCallees() {
		return callees;
	}

	public void setCallees(Person[] callees) {
		this.callees = callees;
	}

	public boolean isAudioCall() {
		return audio;
	}

	public void setAudioCall(boolean audio) {
		this.audio = audio;
	}

	public boolean isVideoCall() {
		return video;
	}

	public void setVideoCall(boolean video) {
		this.video = video;
	}

	public boolean isTelephoneCall() {
		return telephone;
	}

	public void setTelephoneCall(boolean telephone) {
		this.telephone = telephone;
	}

	public String getServiceProviderId() {
		return properties.getProperty(PROVIDER);
	}

	public void setServiceProviderId(String providerId) {
		if (providerId == null) {
			properties.remove(PROVIDER);
		} else {
			properties.setProperty(PROVIDER, providerId);
		}
	}

	public CallManager getCallManager() {
		return callManager;
	}

	public void setCallManager(CallManager callManager) {
		this.callManager = callManager;
	}
}
