package com.ibm.collaboration.realtime.telephony.ui.internal;

import com.ibm.collaboration.realtime.telephony.internal.ParticipantInternal;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;

/**
 * Area of the remote video; it names the participant who spoke last.
 */
public class CallParticipantVideoCanvas extends Canvas {
	/**
	 * Volatile because setLastKnownSpeaker may run off the UI thread while painting reads it on
	 * the UI thread.
	 */
	private volatile ParticipantInternal lastKnownSpeaker;

	public CallParticipantVideoCanvas(Composite parent) {
		super(parent, SWT.DOUBLE_BUFFERED);
		setBackground(getDisplay().getSystemColor(SWT.COLOR_BLACK));
		setForeground(getDisplay().getSystemColor(SWT.COLOR_WHITE));
		addPaintListener(e -> {
			// Read once, so a concurrent set cannot change it between the null check and the draw.
			ParticipantInternal p = lastKnownSpeaker;
			if (p != null && p.getPerson() != null) {
				e.gc.drawText(p.getPerson().getDisplayName(), 4, 4, true);
			}
		});
	}

	/**
	 * Sets the participant who spoke last; callable from any thread.
	 */
	public void setLastKnownSpeaker(ParticipantInternal speaker) {
		lastKnownSpeaker = speaker;
		if (!isDisposed()) {
			getDisplay().asyncExec(() -> {
				// Checked again on the UI thread because the canvas can be disposed before the
				// queued runnable runs.
				if (!isDisposed()) {
					redraw();
				}
			});
		}
	}
}
