/*
 * Keeps one canvas per participant of a call window, in a row layout, in step with the list the
 * window's helper returns. refreshRenderer can be called from any thread and hands the work to
 * refresh on the UI thread. refresh reuses canvases by participant id and disposes those whose id
 * is gone. The local participant's canvas gets a pop-up menu that opens the window's speaker
 * volume dialog.
 */
package com.ibm.collaboration.realtime.telephony.ui.internal;

import com.ibm.collaboration.realtime.telephony.internal.ParticipantInternal;
import com.ibm.collaboration.realtime.telephony.ui.CallWindow;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

/**
 * Shows a picture (CallParticipantCanvas) of each participant of a call window.
 */
public class ParticipantViewer extends Composite {
	private final CallWindow window;
	private final Map<String, CallParticipantCanvas> canvases = new HashMap<String, CallParticipantCanvas>();
	/**
	 * Created on the first refresh that finds the local participant, then reused on every later
	 * refresh.
	 */
	private Menu localMenu;

	public ParticipantViewer(Composite parent, CallWindow window) {
		super(parent, SWT.NONE);
		this.window = window;
		setLayout(new RowLayout());
	}

	/**
	 * Shows the window's participants again; callable from any thread.
	 */
	public void refreshRenderer() {
		if (!isDisposed()) {
			getDisplay().asyncExec(() -> {
				// Checked again because the widget can be disposed between queuing this task and
				// running it.
				if (!isDisposed()) {
					refresh();
				}
			});
		}
	}

	/**
	 * Adds a canvas for each new participant, drops those that left, and redraws.
	 */
	public void refresh() {
		// Copying the map lets each canvas that is still needed be taken out of the copy, so
		// whatever is left after the loop belongs to participants who left.
		Map<String, CallParticipantCanvas> old = new HashMap<String, CallParticipantCanvas>(canvases);
		canvases.clear();
		ParticipantInternal local = window.getHelper().getLocalParticipant();
		for (ParticipantInternal p : window.getHelper().getParticipants()) {
			CallParticipantCanvas canvas = old.remove(p.getId());
			if (canvas == null) {
				canvas = new CallParticipantCanvas(this, SWT.NONE, p);
				if (p.getPerson() != null) {
					canvas.setToolTipText(p.getPerson().getDisplayName());
				}
			}
			if (local != null && local.getId().equals(p.getId())) {
				if (localMenu == null) {
					localMenu = createLocalMenu();
				}
				canvas.setMenu(localMenu);
			}
			canvases.put(p.getId(), canvas);
			canvas.redraw();
		}
		for (CallParticipantCanvas canvas : old.values()) {
			canvas.dispose();
		}
		layout();
	}

	private Menu createLocalMenu() {
		Menu menu = new Menu(getShell(), SWT.POP_UP);
		MenuItem volume = new MenuItem(menu, SWT.PUSH);
		volume.setText("Speaker volume...");
		volume.addListener(SWT.Selection, e -> window.openAdjustSndDialog());
		return menu;
	}
}
