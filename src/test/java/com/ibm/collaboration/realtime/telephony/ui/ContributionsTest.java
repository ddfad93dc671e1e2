/*
 * Checks how the UI plug-in turns the test bundle's extension contributions into toolbar, tray,
 * menu and floor-control actions and call-info add-ons, and how menu contributions from other
 * namespaces are filtered. The host and the telephony services are started before the plug-in is
 * read. Toolbar queries build new actions bound to the given call and control, while menu queries
 * return one cached array per menu id, so the namespace test asks for a new menu id for each
 * setting.
 */
package com.ibm.collaboration.realtime.telephony.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import java.util.function.Consumer;

import org.eclipse.core.runtime.ContributorFactorySimple;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.preference.IPreferenceStore;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.collaboration.realtime.telephony.Call;
import com.ibm.collaboration.realtime.telephony.Participant;
import com.ibm.collaboration.realtime.telephony.internal.util.TelephonyCoreUtil;
import com.ibm.collaboration.realtime.telephony.ui.extension.CallAction;
import com.ibm.collaboration.realtime.telephony.ui.extension.ICallActionControl;
import com.ibm.collaboration.realtime.telephony.ui.menu.extension.CallMenuAction;
import com.ibm.collaboration.realtime.telephony.ui.utils.ExtensionUtils;

/** The test bundle's contributions to the plug-in's extension points. */
public class ContributionsTest {
	static final String TESTS = "com.ibm.collaboration.realtime.telephony.ui.tests";

	/**
	 * Empty action classes; the toolbar test tells them apart only by simple class name.
	 */
	public static class Kept extends CallAction {
	}

	public static class Replacement extends CallAction {
	}

	/**
	 * Serves as a contributed add-on and as a menu action class; accept keeps the last participant
	 * it got in a static field that the menu test reads.
	 */
	public static class Info implements Runnable, Consumer<Participant> {
		static Participant last;

		public void run() {
		}

		public void accept(Participant p) {
			last = p;
		}
	}

	private static TelephonyUIPlugin plugin;

	@BeforeClass
	public static void startHost() throws Exception {
		HostTestSupport.start();
		TelephonyUtil.loadTelephonyServices();
		plugin = TelephonyUIPlugin.getDefault();
	}

	private static <T> T proxy(Class<T> type) {
		// Every method of the proxy returns null, so it serves only for identity checks; calling a
		// method with a primitive return type would throw.
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class[] { type }, (p, m, a) -> null));
	}

	private static List<String> actions(final String pluginId, final Call call) {
		ICallActionControl control = new ICallActionControl() {
			public String getPluginId() {
				return pluginId;
			}

			public Call getCall() {
				return call;
			}
		};
		List<String> ids = new ArrayList<String>();
		for (CallAction a : plugin.getCallActionsForToolbarPath(control, "test.bar")) {
			assertSame(call, a.getCall());
			assertSame(control, a.getControl());
			ids.add(a.getId() + "=" + a.getClass().getSimpleName());
		}
		return ids;
	}

	@Test
	public void toolbarActionsAreNewInstancesWithCallAndControlAndTheContributorsModifications() {
		Call call = proxy(Call.class);
		// For the plug-in's own id all three contributed ids use Kept; for the test bundle's id
		// test.replaced uses Replacement and test.hidden is left out.
		assertEquals(Arrays.asList("test.kept=Kept", "test.replaced=Kept", "test.hidden=Kept"),
				actions(TelephonyUIPlugin.PLUGIN_ID, call));
		assertEquals(Arrays.asList("test.kept=Kept", "test.replaced=Replacement"), actions(TESTS, call));
		assertTrue(plugin.getCallActionsForToolbarPath(null, "test.bar").isEmpty());
	}

	@Test
	public void reinitializingKeepsOneDescriptorPerContribution() {
		// A second initialize must not add duplicate descriptors: there are still four call
		// actions and one tray action.
		plugin.initialize();
		assertEquals(4, plugin.getCallActions().size());
		assertEquals(1, plugin.getTrayCallActions().size());
		assertEquals("Tray", plugin.getTrayCallActions().get(0).getAction().getText());
	}

	@Test
	public void menuFloorDisplayAndAddOnContributionsAreCreatedAndBrokenOnesLeftOut() {
		CallMenuAction[] menu = plugin.getCallMenuActions("menu");
		assertEquals(1, menu.length);
		assertEquals("Menu", menu[0].getText());
		// The same array comes back, so menu actions are cached per menu id.
		assertSame(menu, plugin.getCallMenuActions("menu"));
		assertEquals("test.floor", plugin.getFloorControlsMenuActions("floor")[0].getId());
		Participant p = proxy(Participant.class);
		// Passing the proxy through the display-information hook reaches Info.accept, which shows
		// the add-on was created and called.
		ExtensionUtils.updateParticipantDisplayInformation(p);
		assertSame(p, Info.last);
		assertEquals(1, plugin.getCallInfoAddOns().size());
		assertTrue(plugin.getCallInfoAddOns().get(0).getAddOn() instanceof Info);
	}

	private static void contribute(String namespace) {
		String xml = "<plugin><extension point=\"" + TelephonyUIPlugin.PLUGIN_ID + ".callMenuAction\"><menuAction id=\""
				+ namespace + ".a\" label=\"x\" class=\"" + TESTS + "/" + Info.class.getName() + "\"/></extension></plugin>";
		// addContribution returns true when the registry accepted the XML; the false argument
		// keeps it from being persisted.
		assertTrue(Platform.getExtensionRegistry().addContribution(new ByteArrayInputStream(xml.getBytes()),
				ContributorFactorySimple.createContributor(namespace), false, null, null, null));
	}

	private static List<String> menuNamespaces(String menuId) {
		TreeSet<String> names = new TreeSet<String>();
		for (CallMenuAction a : plugin.getCallMenuActions(menuId)) {
			// Shortens each namespace, for example a.b.phonebook.x becomes phonebook and anything
			// ending in .tests becomes tests; the group that did not match adds nothing.
			names.add(a.getNamespaceId().replaceAll(".*\\.(\\w+)\\.x$|.*\\.(tests)$", "$1$2"));
		}
		return new ArrayList<String>(names);
	}

	@Test
	public void sutMenuContributionsFollowThePlatformAndThePreferences() {
		for (String ns : new String[] { "com.ibm.sametime.sut.ui.callhistory.x", "com.ibm.sametime.sut.ui.phonebook.x",
				"com.ibm.sametime.sut.ui.other.x", "com.ibm.collaboration.realtime.telephony.sut.sut.x" }) {
			contribute(ns);
		}
		// Without lite mode or the sutEnabled property, only the test bundle's own menu action
		// remains.
		assertEquals(Arrays.asList("tests"), menuNamespaces("plain"));
		TelephonyCoreUtil.setIsSutLiteEnabled(true);
		assertEquals(Arrays.asList("callhistory", "phonebook", "tests"), menuNamespaces("lite"));
		TelephonyCoreUtil.setIsSutLiteEnabled(false);
		System.setProperty("stubs.sutEnabled", "true");
		IPreferenceStore store = plugin.getPreferenceStore();
		store.setValue("hideCallHistory", true);
		// With the property set, every contributed namespace appears except the one the preference
		// hides.
		assertEquals(Arrays.asList("other", "phonebook", "sut", "tests"), menuNamespaces("sutNoHistory"));
		store.setValue("hideCallHistory", false);
		store.setValue("hidePhoneBook", true);
		assertEquals(Arrays.asList("callhistory", "other", "sut", "tests"), menuNamespaces("sutNoBook"));
		store.setValue("hidePhoneBook", false);
		System.clearProperty("stubs.sutEnabled");
	}
}
