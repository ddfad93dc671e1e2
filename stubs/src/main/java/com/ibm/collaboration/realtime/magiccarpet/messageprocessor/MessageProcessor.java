// Stand-in for the host client's message bus: listeners per event type; events are delivered synchronously.
package com.ibm.collaboration.realtime.magiccarpet.messageprocessor;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import com.ibm.collaboration.realtime.magiccarpet.MessageEvent;
import com.ibm.collaboration.realtime.magiccarpet.MessageEventListener;

public class MessageProcessor {
	private static final MessageProcessor INSTANCE = new MessageProcessor();
	private final Map<String, List<MessageEventListener>> listeners = new ConcurrentHashMap<>();

	public static MessageProcessor getInstance() {
		return INSTANCE;
	}

	public void registerEventListener(String type, MessageEventListener listener) {
		listeners.computeIfAbsent(type, t -> new CopyOnWriteArrayList<>()).add(listener);
	}

	public void postMessageEvent(MessageEvent event) {
		for (MessageEventListener l : listeners.getOrDefault(event.getType(), List.of())) {
			l.handleMessageEvent(event);
		}
	}
}
