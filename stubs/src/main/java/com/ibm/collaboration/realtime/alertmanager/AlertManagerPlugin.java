// Stand-in for the host client's alert manager: its alert preferences (in memory) and notifications.
package com.ibm.collaboration.realtime.alertmanager;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.swt.widgets.Shell;

public class AlertManagerPlugin {
	private static final AlertManagerPlugin INSTANCE = new AlertManagerPlugin();
	private final IPreferenceStore store = new PreferenceStore();

	public static AlertManagerPlugin getDefault() {
		return INSTANCE;
	}

	public IPreferenceStore getPreferenceStore() {
		return store;
	}

	public boolean getPrefAsBoolean(String key) {
		return store.getBoolean(key);
	}

	public void handleNotification(Shell shell, int eventType) {
	}
}
