// Stand-in for the host client's start-up: registers the theme service.
package com.ibm.collaboration.realtime.stubs.internal;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

import com.ibm.rcp.jface.themes.IThemeService;

public class Activator implements BundleActivator {
	@Override
	public void start(BundleContext context) {
		context.registerService(IThemeService.class, new IThemeService() {
		}, null);
	}

	@Override
	public void stop(BundleContext context) {
	}
}
