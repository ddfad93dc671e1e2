// Stand-in for the telephony core's endpoint implementation: holds what it is given.
package com.ibm.collaboration.realtime.telephony.internal.endpoint;

import com.ibm.collaboration.realtime.telephony.EndpointDescriptor;

public class EndpointDescriptorInternal implements EndpointDescriptor {
	/** Key of this client's own computer (softphone) endpoint. */
	public static final String COMPUTER_KEY = "com.ibm.collaboration.realtime.telephony.softphone.Computer";

	private final String key;
	private String addressUri;
	private String label;
	private String displayValue;
	private String description;
	private boolean telephone;
	private boolean userDefined;
	private boolean videoDevice;
	private boolean voicemailDevice;
	private boolean computer;
	private int noAnswerSeconds;
	private boolean available = true;

	public EndpointDescriptorInternal(String key) {
		this.key = key;
	}

	public String getKey() {
		return key;
	}

	public String getAddressUri() {
		return addressUri;
	}

	public void setAddressUri(String addressUri) {
		this.addressUri = addressUri;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getDisplayValue() {
		return displayValue;
	}

	public void setDisplayValue(String displayValue) {
		this.displayValue = displayValue;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public boolean isTelephone() {
		return telephone;
	}

	public void setIsTelephone(boolean telephone) {
		this.telephone = telephone;
	}

	public boolean isUserDefined() {
		return userDefined;
	}

	public void setIsUserDefined(boolean userDefined) {
		this.userDefined = userDefined;
	}

	public boolean isVideoDevice() {
		return videoDevice;
	}

	public void setIsVideoDevice(boolean videoDevice) {
		this.videoDevice = videoDevice;
	}

	public boolean isVoicemailDevice() {
		return voicemailDevice;
	}

	public void setIsVoicemailDevice(boolean voicemailDevice) {
		this.voicemailDevice = voicemailDevice;
	}

	public boolean isComputer() {
		return computer;
	}

	public void setIsComputer(boolean computer) {
		this.computer = computer;
	}

	public int getNoAnswerSeconds() {
		return noAnswerSeconds;
	}

	public void setNoAnswerSeconds(int seconds) {
		this.noAnswerSeconds = seconds;
	}

	public boolean isAvailable() {
		return available;
	}

	public void setIsAvailable(boolean available) {
		this.available = available;
	}

	public boolean isSutSoftphone() {
		return computer && !COMPUTER_KEY.equals(key);
	}

	public boolean isSametimeAvComputer() {
		return COMPUTER_KEY.equals(key);
	}

	/** Not shown to the user: nothing to dial and not a computer. */
	public boolean isHidden() {
		return addressUri == null && !computer;
	}

	/** Defined by the user rather than reported by the telephony server. */
	public boolean isNonSutEndpoint() {
		return userDefined;
	}

	@Override
	public String toString() {
		return "Endpoint[" + key + ", " + label + ", " + addressUri + "]";
	}
}
