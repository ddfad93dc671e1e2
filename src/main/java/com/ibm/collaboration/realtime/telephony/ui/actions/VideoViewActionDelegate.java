package com.ibm.collaboration.realtime.telephony.ui.actions;

/**
 * Starts a video call with the selected persons.
 */
public class VideoViewActionDelegate extends TelephonyPersonAction {
	public static final String ID = "com.ibm.collaboration.realtime.telephony.ui.actions.VideoViewActionDelegate"; //$NON-NLS-1$

	private static VideoViewActionDelegate toolBarInstance;

	public VideoViewActionDelegate() {
		// Enabled when the first selected person's community allows video chat or has SUT video
		// available.
		super(ID, "Video Call", "video"); //$NON-NLS-1$
		toolBarInstance = this;
	}

	/** @return the action created last, or null */
	public static VideoViewActionDelegate getToolBarInstance() {
		return toolBarInstance;
	}
}
