package com.ibm.collaboration.realtime.telephony.ui;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

import com.ibm.collaboration.realtime.stubs.HostPlatform;

/**
 * Starts the host (once per test JVM) on the test thread, which becomes the UI
 * thread, and runs its event loop. Dialogs the plug-in opens are answered, the
 * topmost first, by their default button and their titles recorded.
 */
public final class HostTestSupport {
	/** Titles of the dialogs that were opened, oldest first. */
	public static final List<String> dialogs = new CopyOnWriteArrayList<String>();

	/** Whether dialogs are answered; a test that works in a dialog turns it off. */
	public static volatile boolean answerDialogs = true;

	private static boolean started;

	private HostTestSupport() {
	}

	/**
	 * Synchronized with a flag, so every test class can call it and only the first call starts the
	 * host.
	 */
	public static synchronized void start() throws Exception {
		if (started) {
			return;
		}
		HostPlatform.start();
		started = true;
		// Display.getDefault creates the display on the calling thread, which makes the test
		// thread the UI thread.
		final Display display = Display.getDefault();
		// The timer re-arms itself every 20 ms. It runs only while the event loop is dispatched,
		// as in waitFor.
		display.timerExec(20, new Runnable() {
			public void run() {
				for (Shell shell : display.getShells()) {
					// Only shells without child shells are closed, so a dialog opened over another
					// is closed first; JFace dialogs keep themselves as their shell's data.
					if (answerDialogs && !shell.isDisposed() && shell.getShells().length == 0 && shell.getData() instanceof Dialog) {
						dialogs.add(shell.getText());
						shell.close();
					}
				}
				display.timerExec(20, this);
			}
		});
	}

	/** Runs the event loop until the condition holds, at most the given time. */
	public static boolean waitFor(BooleanSupplier condition, long millis) {
		Display display = Display.getDefault();
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			// Sleeps only when no event was dispatched, so a busy queue is drained without delay.
			if (!display.readAndDispatch()) {
				try {
					Thread.sleep(5);
				} catch (InterruptedException e) {
					// The interrupt flag is restored, and waiting goes on until the deadline.
					Thread.currentThread().interrupt();
				}
			}
		}
		// Checked once more so a condition met exactly at the deadline still counts.
		return condition.getAsBoolean();
	}

	/** Runs what is queued on the event loop. */
	public static void flush() {
		// The condition never holds, so this always runs the loop for the full 100 ms.
		waitFor(() -> false, 100);
	}
}
