// Stand-in for the telephony core's factory: the call manager, call options and endpoints.
package com.ibm.collaboration.realtime.telephony;

import java.util.UUID;

import com.ibm.collaboration.realtime.telephony.internal.CallManagerImpl;
import com.ibm.collaboration.realtime.telephony.internal.CallOptionsImpl;
import com.ibm.collaboration.realtime.telephony.internal.CallOptionsInternal;
import com.ibm.collaboration.realtime.telephony.internal.endpoint.EndpointDescriptorInternal;

public final class CallFactory {
	private static final CallFactory INSTANCE = new CallFactory();

	private CallFactory() {
	}

	public static CallFactory getInstance() {
		return INSTANCE;
	}

	/** The one call manager. */
	public CallManager createCallManager() {
		return CallManagerImpl.getInstance();
	}

	public CallOptionsInternal createCallOptions() {
		CallOptionsInternal options = new CallOptionsImpl();
		options.setCallManager(createCallManager());
		return options;
	}

	public EndpointDescriptor createEndpointDescriptor() {
		return createEndpointDescriptor(UUID.randomUUID().toString());
	}

	public EndpointDescriptor createEndpointDescriptor(String key) {
		return new EndpointDescriptorInternal(key);
	}
}
