/*
 * Static readers over the plug-in's preference store under fixed keys. Each getter fetches the
 * store from the plug-in singleton at call time, so it sees the latest stored value. Device and
 * camera names turn a zero-length value into null. Sound paths and the restart command come back
 * as stored.
 */
package com.ibm.collaboration.realtime.telephony.ui.preferences;

import com.ibm.collaboration.realtime.telephony.ui.TelephonyUIPlugin;

import org.eclipse.jface.preference.IPreferenceStore;

/**
 * Audio, sound and device preference values of the plug-in's preference store.
 */
public class Preferences {
	/** Keys of the host's preference node "com.ibm.collaboration.realtime". */
	public static final String PREF_PREFER_SUT_LITE = "preferSutLite"; //$NON-NLS-1$
	public static final String PREF_ENABLE_IBM_MEDIA_SERVER = "enableMediaServer"; //$NON-NLS-1$
	public static final String PREF_ALLOW_COMPUTER = "allowComputer"; //$NON-NLS-1$

	/**
	 * The keys from here on are the ones this class's getters read from the plug-in's own store.
	 */
	public static final String PREF_DEVICE_IN = "deviceIn"; //$NON-NLS-1$
	public static final String PREF_DEVICE_OUT = "deviceOut"; //$NON-NLS-1$
	public static final String PREF_DEVICE_RING = "deviceRing"; //$NON-NLS-1$
	public static final String PREF_TIMEOUT = "incomingCallTimeout"; //$NON-NLS-1$
	public static final String PREF_VIDEO_BITRATE = "videoBitrate"; //$NON-NLS-1$
	public static final String PREF_CAMERA_DEVICE = "cameraDevice"; //$NON-NLS-1$
	public static final String PREF_USE_OSS = "useOSS"; //$NON-NLS-1$
	public static final String PREF_DISABLE_MIC_BOOST = "disableMicBoost"; //$NON-NLS-1$
	public static final String PREF_ENABLE_SOUND_ALERTS = "enableSoundAlerts"; //$NON-NLS-1$
	public static final String PREF_SOUND_HANG_UP = "soundHangUp"; //$NON-NLS-1$
	public static final String PREF_SOUND_CALLEE_RING = "soundCalleeRing"; //$NON-NLS-1$
	public static final String PREF_SOUND_PAUSE = "soundPause"; //$NON-NLS-1$
	public static final String PREF_SOUND_RESUME = "soundResume"; //$NON-NLS-1$
	public static final String PREF_RESTART_PULSEAUDIO_COMMAND = "restartPulseaudioCommand"; //$NON-NLS-1$
	public static final String PREF_ENABLE_MEDIA_QUALITY = "enableMediaQualityServiceProvider"; //$NON-NLS-1$

	/**
	 * Looked up on each call, not cached, so TelephonyUIPlugin.getDefault() must return the
	 * running plug-in whenever any getter is used.
	 */
	private static IPreferenceStore store() {
		return TelephonyUIPlugin.getDefault().getPreferenceStore();
	}

	/** @return the device name, or null when none is set */
	private static String device(String key) {
		// IPreferenceStore.getString never returns null: an unset key with no default comes back
		// with length zero. The check turns that into null, and a stored name such as "Mic 1" is
		// returned unchanged.
		String value = store().getString(key);
		return value.length() == 0 ? null : value;
	}

	public static String getDeviceIn() {
		return device(PREF_DEVICE_IN);
	}

	public static String getDeviceOut() {
		return device(PREF_DEVICE_OUT);
	}

	public static String getDeviceRing() {
		return device(PREF_DEVICE_RING);
	}

	/**
	 * getInt gives 0 when neither a value nor a default is stored, so an unset timeout reads as 0.
	 */
	public static int getTimeOut() {
		return store().getInt(PREF_TIMEOUT);
	}

	public static int getVideoBitrate() {
		return store().getInt(PREF_VIDEO_BITRATE);
	}

	public static String getCameraDevice() {
		return device(PREF_CAMERA_DEVICE);
	}

	/**
	 * Boolean keys with no value and no default read as false.
	 */
	public static boolean isUseOSS() {
		return store().getBoolean(PREF_USE_OSS);
	}

	public static boolean isMicBoostDisabled() {
		return store().getBoolean(PREF_DISABLE_MIC_BOOST);
	}

	public static boolean isEnableSoundAlerts() {
		return store().getBoolean(PREF_ENABLE_SOUND_ALERTS);
	}

	/**
	 * Unlike the device getters, these return the stored string without mapping an unset value to
	 * null.
	 */
	public static String getSoundHangUp() {
		return store().getString(PREF_SOUND_HANG_UP);
	}

	public static String getSoundCalleeRing() {
		return store().getString(PREF_SOUND_CALLEE_RING);
	}

	public static String getSoundPause() {
		return store().getString(PREF_SOUND_PAUSE);
	}

	public static String getSoundResume() {
		return store().getString(PREF_SOUND_RESUME);
	}

	public static String getRestartPulseaudioCommand() {
		return store().getString(PREF_RESTART_PULSEAUDIO_COMMAND);
	}

	/**
	 * Only reads the stored boolean, like the is-prefixed getters above.
	 */
	public static boolean enableMediaQualityServiceProvider() {
		return store().getBoolean(PREF_ENABLE_MEDIA_QUALITY);
	}
}
