package com.ibm.collaboration.realtime.telephony.ui.menu.extension;

import org.eclipse.core.runtime.IConfigurationElement;

/**
 * A menu item contributed to the call window's floor controls menu; same
 * element and attributes as a CallMenuAction.
 */
public class FloorControlsMenuAction extends CallMenuAction {
	/**
	 * Differs from CallMenuAction only in its type.
	 */
	public FloorControlsMenuAction(String namespaceId, IConfigurationElement element) {
		super(namespaceId, element);
	}
}
