// Stand-in for the telephony core's call manager: makes, accepts, forwards and rejects calls.
package com.ibm.collaboration.realtime.telephony;

import com.ibm.collaboration.realtime.telephony.device.DeviceEventListener;
import com.ibm.collaboration.realtime.telephony.event.CallEventListener;
import com.ibm.collaboration.realtime.telephony.exception.TelephonyServiceException;

public interface CallManager {
	boolean isCapabilitySupported(String capability);

	void setAudioPort(String port) throws TelephonyServiceException;

	void setVideoPort(String port) throws TelephonyServiceException;

	void addCallEventListener(CallEventListener listener);

	void removeCallEventListener(CallEventListener listener);

	/** The call's local events go to this listener alone; null gives them back to the listeners added. */
	void setCallEventListener(String callId, CallEventListener listener);

	void addDeviceEventListener(DeviceEventListener listener);

	void removeDeviceEventListener(DeviceEventListener listener);

	/** The call with this id while the manager knows it, else null. */
	Call getCall(String callId);

	/** Invites the callees; the stand-in remote parties answer after the local side connects. */
	Call createCall(String callId, CallOptions options) throws TelephonyServiceException;

	void acceptIncomingCall(String callId, Address localAddress, String title) throws TelephonyServiceException;

	void forwardIncomingCall(String callId, String addressUri) throws TelephonyServiceException;

	void rejectIncomingCall(String callId) throws TelephonyServiceException;
}
