// Stand-in for the telephony core's trace logger: a logger whose level and handlers are those of the logger of the same name.
package com.ibm.collaboration.realtime.telephony.internal.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

public class TeleLogger extends Logger {
	private static final Map<String, TeleLogger> LOGGERS = new ConcurrentHashMap<>();

	private TeleLogger(String name) {
		super(name, null);
		setParent(Logger.getLogger(name));
	}

	public static TeleLogger getLogger(String name) {
		return LOGGERS.computeIfAbsent(name, TeleLogger::new);
	}
}
