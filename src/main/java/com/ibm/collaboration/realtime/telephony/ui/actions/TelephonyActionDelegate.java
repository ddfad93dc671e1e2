package com.ibm.collaboration.realtime.telephony.ui.actions;

import org.eclipse.jface.action.IAction;

/**
 * The chat window's call button: holds the person action the chat window shows.
 */
public class TelephonyActionDelegate {
	public static final String ID = "com.ibm.collaboration.realtime.telephony.ui.actions.TelephonyActionDelegate"; //$NON-NLS-1$

	private static TelephonyActionDelegate instance;

	/**
	 * Starts disabled because its selection is empty. It enables only after setSelection hands it
	 * persons.
	 */
	private final TelephonyPersonAction chatAction = new TelephonyPersonAction(ID, "Call", "audio"); //$NON-NLS-1$

	public TelephonyActionDelegate() {
		instance = this;
	}

	/** @return the delegate created last, or null */
	public static TelephonyActionDelegate getInstance() {
		return instance;
	}

	public IAction getChatAction() {
		return chatAction;
	}
}
