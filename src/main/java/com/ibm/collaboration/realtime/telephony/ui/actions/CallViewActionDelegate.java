package com.ibm.collaboration.realtime.telephony.ui.actions;

import com.ibm.collaboration.realtime.telephony.ui.CommunityAdapter;

/**
 * Calls the selected persons on the preferred device: voice chat or, where telephony is allowed, a telephone.
 */
public class CallViewActionDelegate extends TelephonyPersonAction {
	public static final String ID = "com.ibm.collaboration.realtime.telephony.ui.actions.CallViewActionDelegate"; //$NON-NLS-1$

	private static CallViewActionDelegate toolBarInstance;

	public CallViewActionDelegate() {
		super(ID, "Call", "audio"); //$NON-NLS-1$
		toolBarInstance = this;
	}

	/** @return the action created last, or null */
	public static CallViewActionDelegate getToolBarInstance() {
		return toolBarInstance;
	}

	/**
	 * This widens the audio rule, so a community that allows only telephony still enables Call.
	 * The call is still placed with the "audio" type.
	 */
	protected boolean isAllowed(String communityId) {
		return super.isAllowed(communityId) || CommunityAdapter.isAllowTelephony(communityId);
	}
}
