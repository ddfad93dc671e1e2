/*
 * Registers six named colours, keyed by the FontColorConstants names, in the host's ColorCache.
 */
package com.ibm.collaboration.realtime.telephony.ui.utils;

import com.ibm.collaboration.realtime.ui.util.ColorCache;

import org.eclipse.swt.graphics.RGB;

/**
 * Puts the call window's colours into the host's colour cache.
 */
public class FontColorUtils implements FontColorConstants {
	/**
	 * populateAllCaches casts by position, so each row must keep the key at index 0 and the RGB at
	 * index 1, or a ClassCastException follows.
	 */
	private static final Object[][] COLORS = {
		{ IMAGEBORDERFOREGROUNDWHITE, new RGB(255, 255, 255) },
		{ PARTICIPANT_VIEW_BACKGROUND, new RGB(240, 240, 240) },
		{ PARTICIPANT_CANVAS_BACKGROUND, new RGB(255, 255, 255) },
		{ PARTICIPANT_ACTIVE_SPEAKING_IMAGE_BORDER, new RGB(0, 153, 0) },
		{ PARTICIPANT_INACTIVE_IMAGE_BORDER, new RGB(160, 160, 160) },
		{ PARTICIPANT_ACTIVE_IMAGE_BORDER, new RGB(51, 102, 204) } };

	public static void populateAllCaches() {
		for (Object[] color : COLORS) {
			ColorCache.setColor((String) color[0], (RGB) color[1]);
		}
	}
}
