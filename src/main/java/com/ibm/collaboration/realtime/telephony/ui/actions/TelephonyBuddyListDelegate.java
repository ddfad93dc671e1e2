package com.ibm.collaboration.realtime.telephony.ui.actions;

/**
 * The buddy list's call action.
 */
public class TelephonyBuddyListDelegate extends TelephonyPersonAction {
	public static final String ID = "com.ibm.collaboration.realtime.telephony.ui.actions.TelephonyBuddyListDelegate"; //$NON-NLS-1$

	private static TelephonyBuddyListDelegate toolBarInstance;

	public TelephonyBuddyListDelegate() {
		// Uses the base audio rule: the community allows voice chat, or SUT audio is available.
		super(ID, "Call", "audio"); //$NON-NLS-1$
		toolBarInstance = this;
	}

	/** @return the action created last, or null */
	public static TelephonyBuddyListDelegate getToolBarInstance() {
		return toolBarInstance;
	}
}
