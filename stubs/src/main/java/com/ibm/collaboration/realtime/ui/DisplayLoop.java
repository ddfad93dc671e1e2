// Stand-in for the host client's UI loop: the Display of the UI thread (Display.getDefault()).
package com.ibm.collaboration.realtime.ui;

import org.eclipse.swt.widgets.Display;

public class DisplayLoop {
	public static Display getDisplay() {
		return Display.getDefault();
	}
}
