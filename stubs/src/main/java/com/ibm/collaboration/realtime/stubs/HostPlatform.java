// Stand-in for the host client's start-up: brings up Equinox through Atomos over the class path,
// so every bundle on the class path (Eclipse, these stand-ins, the plug-in) is installed, and
// starts them. The thread that calls start() becomes the host's UI thread.
package com.ibm.collaboration.realtime.stubs;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.felix.atomos.Atomos;
import org.eclipse.swt.widgets.Display;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;

public final class HostPlatform {
	private static Framework framework;

	private HostPlatform() {
	}

	/**
	 * Starts the framework once per JVM. The work area is the system property
	 * "host.area", else a new temporary folder.
	 */
	public static synchronized BundleContext start() throws Exception {
		if (framework != null) {
			return framework.getBundleContext();
		}
		Display.getDefault();
		String area = System.getProperty("host.area");
		Path dir = area != null ? Path.of(area) : Files.createTempDirectory("host-client");
		Map<String, String> config = new HashMap<String, String>();
		config.put(Constants.FRAMEWORK_STORAGE, dir.resolve("storage").toString());
		config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
		config.put("osgi.instance.area", dir.resolve("instance").toUri().toString());
		config.put("eclipse.registry.nulltoken", "true");
		// Atomos installs the bundles but leaves their start, in order, to the loop below.
		config.put("atomos.content.start", "false");
		// SWT's svg fragment declares Java 21, which JFace requires as a capability; its classes
		// are only loaded for svg images, which nothing here uses.
		config.put(Constants.FRAMEWORK_SYSTEMCAPABILITIES_EXTRA,
				"osgi.ee; osgi.ee=\"JavaSE\"; version:List<Version>=\"21\"");
		framework = Atomos.newAtomos().newFramework(config);
		framework.start();
		List<Bundle> bundles = new ArrayList<Bundle>();
		for (Bundle b : framework.getBundleContext().getBundles()) {
			if (b.getBundleId() != 0 && b.getHeaders("").get(Constants.FRAGMENT_HOST) == null) {
				bundles.add(b);
			}
		}
		// The platform's own bundles first, then the host stand-ins, then the plug-ins.
		bundles.sort(Comparator.comparingInt(HostPlatform::rank));
		for (Bundle b : bundles) {
			b.start();
		}
		return framework.getBundleContext();
	}

	private static int rank(Bundle b) {
		String name = String.valueOf(b.getSymbolicName());
		if (!name.startsWith("com.ibm.")) {
			return 0;
		}
		return name.equals("com.ibm.collaboration.realtime.stubs") ? 1 : 2;
	}
}
