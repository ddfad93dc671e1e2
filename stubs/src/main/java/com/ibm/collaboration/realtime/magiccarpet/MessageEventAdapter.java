// Stand-in for the host client's message listener base class: handles nothing by default.
package com.ibm.collaboration.realtime.magiccarpet;

public class MessageEventAdapter implements MessageEventListener {
	@Override
	public boolean handleMessageEvent(MessageEvent event) {
		return false;
	}
}
