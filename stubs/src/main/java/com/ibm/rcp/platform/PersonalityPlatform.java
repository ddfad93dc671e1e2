// Stand-in for the host platform: keeps the shutdown listeners.
// Host control: shutdown() calls every listener's handleShutdown() and tells whether all agreed.
package com.ibm.rcp.platform;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PersonalityPlatform {
	private static final List<IShutdownListener> listeners = new CopyOnWriteArrayList<>();

	public static void addShutdownListener(IShutdownListener listener) {
		listeners.add(listener);
	}

	public static boolean shutdown() {
		boolean agreed = true;
		for (IShutdownListener l : listeners) {
			agreed &= l.handleShutdown();
		}
		return agreed;
	}
}
