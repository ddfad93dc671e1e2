/*
 * Starts the host and checks that the telephony UI plug-in was started and that its theme service
 * is the same object the OSGi bundle context hands out for IThemeService.
 */
package com.ibm.collaboration.realtime.telephony.ui;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;

import com.ibm.rcp.jface.themes.IThemeService;

public class TelephonyUIPluginTest {
	@BeforeClass
	public static void startHost() throws Exception {
		HostTestSupport.start();
	}

	@Test
	public void themeServiceIsTheOneTheHostRegistered() {
		TelephonyUIPlugin plugin = TelephonyUIPlugin.getDefault();
		assertNotNull("Equinox started the plug-in", plugin);
		// Looked up through the plug-in's own bundle context, so assertSame fails if the plug-in
		// holds a different instance.
		ServiceReference<IThemeService> ref = plugin.getBundle().getBundleContext().getServiceReference(IThemeService.class);
		assertSame(plugin.getBundle().getBundleContext().getService(ref), plugin.getThemeService());
	}
}
