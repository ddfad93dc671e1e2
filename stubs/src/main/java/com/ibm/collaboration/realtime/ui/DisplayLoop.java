// Stand-in for the host client's UI loop: the Display of the UI thread.
// Host control: setDisplay(Display) (when unset, Display.getDefault()).
package com.ibm.collaboration.realtime.ui;

import org.eclipse.swt.widgets.Display;

public class DisplayLoop {
	private static volatile Display display;

	public static void setDisplay(Display uiDisplay) {
		display = uiDisplay;
	}

	public static Display getDisplay() {
		Display d = display;
		return d != null ? d : Display.getDefault();
	}
}
