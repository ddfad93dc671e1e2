// Stand-in for the telephony core's user-facing call texts (texts in messages.properties).
package com.ibm.collaboration.realtime.telephony.core.strings;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	public static String start_my_video_title;
	public static String start_video_msg;
	public static String yes;
	public static String no;
	public static String service_error;
	public static String error;
	public static String video_failed_to_initialize;
	public static String declined_the_invitation;
	public static String exceeded_num_participants;
	public static String exceed_call_limit_title;
	public static String cannot_complete_call;
	public static String diff_communities_participants_warning;
	public static String cannot_call_title;
	public static String cannot_participate_warning;
	public static String no_voice_or_video;
	public static String person_to_call_is_dnd_title;
	public static String preferred_device_display_format;

	static {
		NLS.initializeMessages("com.ibm.collaboration.realtime.telephony.core.strings.messages", Messages.class);
	}

	private Messages() {
	}
}
