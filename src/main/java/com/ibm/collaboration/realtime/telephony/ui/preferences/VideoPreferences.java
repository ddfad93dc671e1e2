/*
 * Reads video settings: the camera through Preferences' camera key, so it is null when unset, and
 * the always-show flag from the same plug-in store.
 */
package com.ibm.collaboration.realtime.telephony.ui.preferences;

import com.ibm.collaboration.realtime.telephony.ui.TelephonyUIPlugin;

/**
 * Video preference values of the plug-in's preference store.
 */
public class VideoPreferences {
	public static final String PREF_ALWAYS_SHOW_MY_VIDEO = "alwaysShowMyVideo"; //$NON-NLS-1$

	public static String getCamera() {
		return Preferences.getCameraDevice();
	}

	public static boolean isAlwaysShowMyVideo() {
		return TelephonyUIPlugin.getDefault().getPreferenceStore().getBoolean(PREF_ALWAYS_SHOW_MY_VIDEO);
	}
}
