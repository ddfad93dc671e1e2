// Stand-in for the telephony core's log texts (texts in logmessages.properties).
package com.ibm.collaboration.realtime.telephony.core.strings;

import org.eclipse.osgi.util.NLS;

public class LogMessages extends NLS {
	public static String cannot_set_audio_device;
	public static String TelephonyUIPlugin_71;
	public static String TelephonyUIPlugin_72;
	public static String TelephonyUIPlugin_73;
	public static String TelephonyUIPlugin_74;
	public static String TelephonyUIPlugin_75;
	public static String setting_voice_sound_devices;
	public static String setting_video_sound_devices;
	public static String cannot_check_pulseaudio;
	public static String load_callinfo_addon_failed;
	public static String local_call_listener;
	public static String CListener_9;
	public static String got_start_video;
	public static String CommunityAdapter_1;
	public static String received_event_from;
	public static String policy_received;
	public static String serviceNotRegistered;
	public static String ignoring_non_default_community_policy;
	public static String resetUserEventReceived;
	public static String preferenceChangeReceived;
	public static String adding_endpoint;
	public static String endpoint_provider_error;

	static {
		NLS.initializeMessages("com.ibm.collaboration.realtime.telephony.core.strings.logmessages", LogMessages.class);
	}

	private LogMessages() {
	}
}
