package com.ibm.collaboration.realtime.telephony.ui.preferences;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Enables and disables the telephony preference groups. The plug-in has no
 * preference pages of its own, so the state of each group is kept here for the
 * pages (and tests) to ask.
 */
public class PreferencesUtil {
	public static final String TELEPHONY = "telephony"; //$NON-NLS-1$
	public static final String VOICE = "voice"; //$NON-NLS-1$
	public static final String VIDEO = "video"; //$NON-NLS-1$
	public static final String PREFERRED_NUMBER = "preferredNumber"; //$NON-NLS-1$
	public static final String CALL_ROUTING = "callRouting"; //$NON-NLS-1$

	/**
	 * A group never set reads as disabled, because isEnabled treats a missing entry as false.
	 */
	private static final Map<String, Boolean> enabled = new ConcurrentHashMap<String, Boolean>();
	/**
	 * Never reset once set; it holds preferredNumber and callRouting disabled from then on.
	 */
	private static boolean entryRestricted;

	/** @return whether the given preference group is enabled */
	public static boolean isEnabled(String group) {
		return Boolean.TRUE.equals(enabled.get(group));
	}

	private static void set(boolean value, String... groups) {
		for (String group : groups) {
			// While entry is restricted, enabling cannot turn on preferredNumber or callRouting.
			// For example, enableTelephonyPreferences then sets telephony true and callRouting
			// false.
			enabled.put(group, value && !(entryRestricted && (PREFERRED_NUMBER.equals(group) || CALL_ROUTING.equals(group))));
		}
	}

	public static void enableTelephonyPreferences() {
		set(true, TELEPHONY, CALL_ROUTING);
	}

	public static void disableTelephonyPreferences() {
		set(false, TELEPHONY, CALL_ROUTING);
	}

	public static void enableVoicePreferences() {
		set(true, VOICE);
	}

	public static void disableVoicePreferences() {
		set(false, VOICE);
	}

	public static void enableVideoPreferences() {
		set(true, VIDEO);
	}

	public static void disableVideoPreferences() {
		set(false, VIDEO);
	}

	public static void enablePreferredNumberPreferences() {
		set(true, PREFERRED_NUMBER);
	}

	public static void disableCallRoutingPreferences() {
		set(false, CALL_ROUTING);
	}

	public static void disablePreferencesForSametimeEntry() {
		// Set before the groups are disabled, so no later enable call can turn them back on.
		entryRestricted = true;
		set(false, PREFERRED_NUMBER, CALL_ROUTING);
	}

	public static void disableLoginDependentPreferences() {
		set(false, TELEPHONY, VOICE, VIDEO, PREFERRED_NUMBER, CALL_ROUTING);
	}

	/** There is no connection settings page to refresh. */
	public static void refreshTelephonyConnectionSettingsPreferencePage() {
	}

	/**
	 * Service changes already reach the groups through CommunityAdapter's
	 * enable and disable calls; without preference pages nothing more listens.
	 */
	public static void registerServiceListener() {
	}
}
