// Stand-in for the telephony core's audio/video device event (mute, volume, preview).
package com.ibm.collaboration.realtime.telephony.device;

public class DeviceEvent {
	private final String eventType;

	public DeviceEvent(String eventType) {
		this.eventType = eventType;
	}

	public String getEventType() {
		return eventType;
	}
}
