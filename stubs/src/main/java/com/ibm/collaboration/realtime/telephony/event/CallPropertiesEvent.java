// Stand-in for the telephony core's event carrying properties of a call (e.g. VideoInUse).
package com.ibm.collaboration.realtime.telephony.event;

import java.util.Properties;

public class CallPropertiesEvent extends CallEvent {
	private final Properties properties;

	public CallPropertiesEvent(String callId, Properties properties) {
		super("callProperties", callId, null);
		this.properties = properties;
	}

	public Properties getProperties() {
		return properties;
	}
}
