// Stand-in for the host client's colour cache: theme colours by key, created on the UI display.
// Host control: setColor(String key, RGB rgb).
package com.ibm.collaboration.realtime.ui.util;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;

import com.ibm.collaboration.realtime.ui.DisplayLoop;

public class ColorCache {
	private static final Map<String, RGB> theme = new HashMap<>();
	private static final Map<String, Color> colors = new HashMap<>();

	public static synchronized void setColor(String key, RGB rgb) {
		theme.put(key, rgb);
		colors.remove(key);
	}

	public static synchronized Color getCachedColor(String key) {
		RGB rgb = theme.get(key);
		return rgb == null ? null : colors.computeIfAbsent(key, k -> new Color(DisplayLoop.getDisplay(), rgb));
	}
}
