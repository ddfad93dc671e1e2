// Stand-in for the host client's base class of its UI plug-ins (bundle activator): id, preference store over the
// plug-in's Eclipse preferences, and properties kept across restarts (instance-scope node "<id>/properties").
package com.ibm.collaboration.realtime.ui;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.preference.IPreferenceStore;
import org.osgi.framework.BundleContext;
import org.osgi.service.prefs.BackingStoreException;
import org.osgi.service.prefs.Preferences;

public abstract class RtcUIPlugin extends Plugin {
	private static final Logger logger = Logger.getLogger(RtcUIPlugin.class.getName());
	private IPreferenceStore preferenceStore;

	public String getId() {
		return getBundle().getSymbolicName();
	}

	public synchronized IPreferenceStore getPreferenceStore() {
		if (preferenceStore == null) {
			preferenceStore = new PluginPreferenceStore(getId());
		}
		return preferenceStore;
	}

	public String getProperty(String key) {
		return properties().get(key, null);
	}

	public void setProperty(String key, String value) {
		Preferences node = properties();
		if (value == null) {
			node.remove(key);
		} else {
			node.put(key, value);
		}
		flush(node);
	}

	private Preferences properties() {
		return InstanceScope.INSTANCE.getNode(getId()).node("properties");
	}

	private static void flush(Preferences node) {
		try {
			node.flush();
		} catch (BackingStoreException e) {
			logger.log(Level.WARNING, "Cannot save preferences", e);
		}
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		flush(InstanceScope.INSTANCE.getNode(getId()));
		super.stop(context);
	}
}
