// Stand-in for the host client's workbench access: Eclipse preference nodes (instance scope).
package com.ibm.collaboration.realtime.ui;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;

public class WorkbenchAdapter {
	private static final WorkbenchAdapter INSTANCE = new WorkbenchAdapter();

	public static WorkbenchAdapter getInstance() {
		return INSTANCE;
	}

	public IEclipsePreferences getEclipsePreferences(String node, boolean create) {
		return InstanceScope.INSTANCE.getNode(node);
	}
}
