package com.ibm.collaboration.realtime.telephony.ui.extension;

import com.ibm.collaboration.realtime.telephony.Call;

import org.eclipse.jface.action.Action;

/**
 * Base of the actions contributed through the callAction extension point.
 * The window that shows the action hands it its call and itself.
 */
public abstract class CallAction extends Action {
	/**
	 * Both stay null until the showing window sets them, so run may find no call.
	 */
	private Call call;
	private ICallActionControl control;

	public Call getCall() {
		return call;
	}

	public void setCall(Call call) {
		this.call = call;
	}

	public ICallActionControl getControl() {
		return control;
	}

	public void setControl(ICallActionControl control) {
		this.control = control;
	}
}
