// Stand-in for the host client's message event: a type and named properties.
package com.ibm.collaboration.realtime.magiccarpet;

import java.util.HashMap;
import java.util.Map;

public class MessageEvent {
	private final String type;
	private final Map<String, Object> properties = new HashMap<>();

	public MessageEvent(String type) {
		this.type = type;
	}

	public String getType() {
		return type;
	}

	public boolean matches(String eventType) {
		return type.equals(eventType);
	}

	public void setProperty(String name, Object value) {
		properties.put(name, value);
	}

	public Object getProperty(String name) {
		return properties.get(name);
	}
}
