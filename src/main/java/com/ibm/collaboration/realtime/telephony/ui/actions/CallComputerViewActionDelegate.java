package com.ibm.collaboration.realtime.telephony.ui.actions;

/**
 * Calls the selected persons using the computer (voice chat only).
 */
public class CallComputerViewActionDelegate extends TelephonyPersonAction {
	public static final String ID = "com.ibm.collaboration.realtime.telephony.ui.actions.CallComputerViewActionDelegate"; //$NON-NLS-1$

	private static CallComputerViewActionDelegate toolBarInstance;

	public CallComputerViewActionDelegate() {
		super(ID, "Call Using Computer", "audio"); //$NON-NLS-1$
		// Each new instance replaces the stored one. Earlier instances keep working but can no
		// longer be reached through getToolBarInstance.
		toolBarInstance = this;
	}

	/** @return the action created last, or null */
	public static CallComputerViewActionDelegate getToolBarInstance() {
		return toolBarInstance;
	}
}
