// Stand-in for the telephony core's endpoint: a device (phone number, computer, voicemail) a call can use.
package com.ibm.collaboration.realtime.telephony;

public interface EndpointDescriptor {
	String getKey();

	String getAddressUri();

	void setAddressUri(String addressUri);

	String getLabel();

	void setLabel(String label);

	String getDisplayValue();

	void setDisplayValue(String displayValue);

	String getDescription();

	void setDescription(String description);

	boolean isTelephone();

	void setIsTelephone(boolean telephone);

	boolean isUserDefined();

	void setIsUserDefined(boolean userDefined);

	boolean isVideoDevice();

	void setIsVideoDevice(boolean videoDevice);

	boolean isVoicemailDevice();

	void setIsVoicemailDevice(boolean voicemailDevice);

	boolean isComputer();

	void setIsComputer(boolean computer);

	int getNoAnswerSeconds();

	void setNoAnswerSeconds(int seconds);

	boolean isAvailable();

	/** A computer endpoint served by the telephony server rather than this client's own softphone. */
	boolean isSutSoftphone();

	/** This client's own computer (softphone) endpoint. */
	boolean isSametimeAvComputer();
}
