// Stand-in for the telephony core's editable call options: callees, call kind, provider, manager.
package com.ibm.collaboration.realtime.telephony.internal;

import com.ibm.collaboration.realtime.people.Person;
import com.ibm.collaboration.realtime.telephony.CallManager;
import com.ibm.collaboration.realtime.telephony.CallOptions;

public interface CallOptionsInternal extends CallOptions {
	Person[] getCallees();

	void setCallees(Person[] callees);

	boolean isAudioCall();

	void setAudioCall(boolean audio);

	boolean isVideoCall();

	void setVideoCall(boolean video);

	boolean isTelephoneCall();

	void setTelephoneCall(boolean telephone);

	String getServiceProviderId();

	/** Also stored in getProperties() under "ServiceProviderId". */
	void setServiceProviderId(String providerId);

	CallManager getCallManager();

	void setCallManager(CallManager callManager);
}
