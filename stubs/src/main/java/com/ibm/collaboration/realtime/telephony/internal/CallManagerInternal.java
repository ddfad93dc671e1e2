// Stand-in for the telephony core's internal call manager: capabilities, devices, endpoints on the server.
package com.ibm.collaboration.realtime.telephony.internal;

import java.util.List;

import com.ibm.collaboration.realtime.telephony.CallManager;
import com.ibm.collaboration.realtime.telephony.EndpointDescriptor;
import com.ibm.collaboration.realtime.telephony.exception.TelephonyServiceException;
import com.ibm.collaboration.realtime.telephony.internal.device.AudioVideoDeviceController;

public interface CallManagerInternal extends CallManager {
	void setIncomingCallTimeoutSeconds(int seconds) throws TelephonyServiceException;

	AudioVideoDeviceController getAudioVideoDeviceController();

	/** The endpoints the telephony server knows. */
	List<EndpointDescriptor> getEndpoints() throws TelephonyServiceException;

	/** The server-reported endpoints of the list that the server no longer knows. */
	List<EndpointDescriptor> getObsoleteEndpoints(List<EndpointDescriptor> endpoints) throws TelephonyServiceException;

	void saveEndpoints(List<EndpointDescriptor> endpoints) throws TelephonyServiceException;

	void setPreferredEndpoint(EndpointDescriptor preferred, EndpointDescriptor alternate, boolean manual)
			throws TelephonyServiceException;
}
