package com.ibm.collaboration.realtime.telephony.ui.extension;

import com.ibm.collaboration.realtime.telephony.Call;

/**
 * A window that shows contributed call actions on one of its toolbars.
 */
public interface ICallActionControl {
	/** @return the id of the plug-in that owns the window */
	String getPluginId();

	/** @return the call shown by the window */
	Call getCall();
}
