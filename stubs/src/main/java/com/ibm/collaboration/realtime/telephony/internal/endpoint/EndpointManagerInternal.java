// Stand-in for the telephony core's endpoint store: the endpoints by key and the preferred one.
package com.ibm.collaboration.realtime.telephony.internal.endpoint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.ibm.collaboration.realtime.telephony.EndpointDescriptor;

public class EndpointManagerInternal {
	protected static Map<String, EndpointDescriptor> _endpoints = Collections.synchronizedMap(new LinkedHashMap<>());
	protected static boolean _settingsModified;
	protected static int _nonTelEndpointCount;
	protected static String _preferredEndpointKey;

	protected EndpointManagerInternal() {
	}

	/** A copy, so callers may remove endpoints while iterating it. */
	public static List<EndpointDescriptor> getEndpoints() {
		synchronized (_endpoints) {
			return new ArrayList<>(_endpoints.values());
		}
	}

	public static EndpointDescriptor getEndpoint(String key) {
		return key == null ? null : _endpoints.get(key);
	}

	public static EndpointDescriptor getPreferredEndpoint() {
		return getEndpoint(_preferredEndpointKey);
	}

	public static EndpointDescriptor getEndpointForAddressUri(String addressUri) {
		for (EndpointDescriptor ep : getEndpoints()) {
			if (addressUri != null && addressUri.equalsIgnoreCase(ep.getAddressUri())) {
				return ep;
			}
		}
		return null;
	}

	public static EndpointDescriptor getSUTComputerEndpoint() {
		for (EndpointDescriptor ep : getEndpoints()) {
			if (ep.isSutSoftphone()) {
				return ep;
			}
		}
		return null;
	}

	public static EndpointDescriptor removeEndpoint(String key) {
		EndpointDescriptor removed = _endpoints.remove(key);
		if (removed != null) {
			_settingsModified = true;
			if (!removed.isTelephone()) {
				_nonTelEndpointCount--;
			}
		}
		return removed;
	}
}
