// Stand-in for the host client's hover business card: a plain pop-up shell showing the person's name.
package com.ibm.collaboration.realtime.people.internal.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

import com.ibm.collaboration.realtime.people.Person;

public class HoverBusinessCard {
	private final Shell shell;

	public HoverBusinessCard(Shell parent, Person person, Object options) {
		shell = new Shell(parent, SWT.TOOL | SWT.ON_TOP);
		shell.setLayout(new FillLayout());
		new Label(shell, SWT.NONE).setText(person == null ? "" : person.getDisplayName());
		shell.pack();
	}

	public void show(Point location) {
		shell.setLocation(location);
		shell.setVisible(true);
	}

	public boolean isDisposed() {
		return shell.isDisposed();
	}

	public void dispose() {
		shell.dispose();
	}
}
