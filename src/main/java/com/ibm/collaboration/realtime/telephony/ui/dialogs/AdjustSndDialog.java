/*
 * Builds a 0 to 100 scale whose every move writes the audio controller's speaker volume, then
 * fills the scale from that controller. updateSpeakerScale can be called from any thread because
 * it posts the read to the scale's display thread and checks disposal twice.
 */
package com.ibm.collaboration.realtime.telephony.ui.dialogs;

import com.ibm.collaboration.realtime.telephony.ui.TelephonyCallHandler;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Scale;
import org.eclipse.swt.widgets.Shell;

/**
 * Sets the speaker volume of the audio device (0 to 100) during a call.
 */
public class AdjustSndDialog extends Dialog {
	private Scale speakerScale;

	public AdjustSndDialog(Shell parent) {
		super(parent);
		// open() returns at once, so the caller keeps running while the dialog is shown.
		setBlockOnOpen(false);
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText("Speaker volume");
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		speakerScale = new Scale(area, SWT.HORIZONTAL);
		// SWT's Scale starts at a minimum of 0, so only the maximum is set.
		speakerScale.setMaximum(100);
		speakerScale.addListener(SWT.Selection, e -> TelephonyCallHandler.getAudioVideoDeviceController()
				.setSpeakerVolume(speakerScale.getSelection()));
		updateSpeakerScale();
		return area;
	}

	/**
	 * Shows the current speaker volume; callable from any thread.
	 */
	public void updateSpeakerScale() {
		// The lambda captures this local copy of the widget, not the field.
		final Scale scale = speakerScale;
		if (scale != null && !scale.isDisposed()) {
			scale.getDisplay().asyncExec(() -> {
				// The scale can be disposed between posting the task and running it, so disposal
				// is checked again here.
				if (!scale.isDisposed()) {
					scale.setSelection(TelephonyCallHandler.getAudioVideoDeviceController().getSpeakerVolume());
				}
			});
		}
	}
}
