package com.ibm.collaboration.realtime.telephony.ui.dialogs;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Shell;

/**
 * Shows an error of a call: its details and, below them, its reason. The
 * dialog does not block the caller.
 */
public class ErrorDialog extends MessageDialog {

	public ErrorDialog(Shell parent, String title, Image image, String details, String reason) {
		// A null reason shows the details alone; otherwise a blank line separates them from the
		// reason. Button 0, OK, is the default.
		super(parent, title, image, reason == null ? details : details + "\n\n" + reason, ERROR, 0,
				IDialogConstants.OK_LABEL);
		setBlockOnOpen(false);
	}
}
