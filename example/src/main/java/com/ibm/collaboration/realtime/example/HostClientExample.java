// Example: a short program that plays the host client's part, and no more. It starts the framework
// with the plug-in, logs a user into a stand-in community with a few buddies, brings the stand-in
// telephony services up, and then either rings the user from a buddy ("incoming": answer or decline
// in the plug-in's call window) or calls a buddy through the plug-in's own Call action ("outgoing").
// It ends when the call windows are closed, or after the number of seconds given as second argument (0: no limit).
package com.ibm.collaboration.realtime.example;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

import com.ibm.collaboration.realtime.im.community.CommunityUtil;
import com.ibm.collaboration.realtime.people.PeopleUtil;
import com.ibm.collaboration.realtime.people.Person;
import com.ibm.collaboration.realtime.policy.PolicyCache;
import com.ibm.collaboration.realtime.stubs.HostPlatform;
import com.ibm.collaboration.realtime.telephony.internal.RemoteParties;
import com.ibm.collaboration.realtime.telephony.ui.actions.TelephonyPersonAction;

public class HostClientExample {
	private static final String COMMUNITY = "example.community";
	private static final String SOFTPHONE = "com.ibm.mediaserver.telephony.conferencing.service.ConferenceService";

	public static void main(String[] args) throws Exception {
		String mode = args.length > 0 ? args[0] : "incoming";
		// A second argument that is not a number makes parseInt throw before the framework starts.
		int seconds = args.length > 1 ? Integer.parseInt(args[1]) : 0;
		// With no second argument or one of 0 or less, only closing the windows ends the run; "20"
		// ends it 20 000 ms after start.
		long end = seconds > 0 ? System.currentTimeMillis() + 1000L * seconds : Long.MAX_VALUE;
		HostPlatform.start();
		Display display = Display.getDefault();

		CommunityUtil.createCommunity(COMMUNITY, "me", "Me", true);
		Person alice = PeopleUtil.addPerson(COMMUNITY, "alice", "Alice", 1, "voiceChat");
		PeopleUtil.addPerson(COMMUNITY, "bob", "Bob", 1, "voiceChat");
		PolicyCache.getInstance().setPolicy(COMMUNITY, "av.avCapAvailableThroughSMS", 1, (byte) 0);
		CommunityUtil.login(COMMUNITY);
		RemoteParties.serviceAvailable("typeSoftphone", SOFTPHONE, COMMUNITY);
		// Dispatches the display's events for a second, so work posted to the UI thread during
		// login and service start runs before a call.
		run(display, 1000);

		if ("outgoing".equals(mode)) {
			for (IConfigurationElement e : Platform.getExtensionRegistry().getConfigurationElementsFor("org.eclipse.ui.popupMenus")) {
				for (IConfigurationElement action : e.getChildren("action")) {
					// The delegate is found by the end of its class name; every matching action is
					// created and run, each placing its own call.
					if (action.getAttribute("class").endsWith("TelephonyBuddyListDelegate")) {
						TelephonyPersonAction call = (TelephonyPersonAction) action.createExecutableExtension("class");
						call.setSelection(new Person[] { alice });
						System.out.println("Buddy list: " + call.getText() + " " + alice.getDisplayName());
						call.run();
					}
				}
			}
		} else {
			System.out.println("Alice calls: call " + RemoteParties.ringUser("alice", COMMUNITY, false, false, null));
		}
		// The call window opens through asyncExec, so events must be dispatched before the shells
		// are listed.
		run(display, 1000);
		for (Shell shell : display.getShells()) {
			System.out.println("Window open: " + shell.getText());
		}
		// With end at Long.MAX_VALUE this loop ends only when the last window is closed.
		while (display.getShells().length > 0 && System.currentTimeMillis() < end) {
			run(display, 100);
		}
		System.exit(0);
	}

	/**
	 * Dispatches events for about the given milliseconds, sleeping 10 ms whenever none is queued;
	 * an interrupt ends it early.
	 */
	private static void run(Display display, long millis) {
		long until = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < until) {
			if (!display.readAndDispatch()) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					return;
				}
			}
		}
	}
}
