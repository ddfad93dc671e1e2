// Stand-in for the host client's message listener type: receives the events it was registered for.
package com.ibm.collaboration.realtime.magiccarpet;

public interface MessageEventListener {
	boolean handleMessageEvent(MessageEvent event);
}
