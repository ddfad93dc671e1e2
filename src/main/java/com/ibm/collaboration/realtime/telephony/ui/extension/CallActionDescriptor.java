package com.ibm.collaboration.realtime.telephony.ui.extension;

import com.ibm.collaboration.realtime.telephony.ui.utils.ImageUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;

/**
 * A callAction contribution: element "callAction" with the attributes id,
 * toolbarPath, class (a CallAction), label and icon. A callActionModify
 * contribution made by plug-in X changes the action in X's windows: its
 * class replaces the action, visible="false" removes it.
 */
public class CallActionDescriptor {
	private static final Logger logger = Logger.getLogger(CallActionDescriptor.class.getName());

	private final String namespaceId;
	private final IConfigurationElement element;
	/**
	 * Keyed by contributor plug-in id, so a second callActionModify from the same plug-in replaces
	 * the first.
	 */
	private final Map<String, IConfigurationElement> modifyElements = new HashMap<String, IConfigurationElement>();

	public CallActionDescriptor(String namespaceId, IConfigurationElement element) {
		this.namespaceId = namespaceId;
		this.element = element;
	}

	public String getId() {
		return element.getAttribute("id"); //$NON-NLS-1$
	}

	public String getToolbarPath() {
		return element.getAttribute("toolbarPath"); //$NON-NLS-1$
	}

	public void addActionModifyElement(String contributorName, IConfigurationElement modifyElement) {
		modifyElements.put(contributorName, modifyElement);
	}

	/**
	 * @return a new instance of the action for a window of the given plug-in,
	 *         or null if that plug-in removed it or it cannot be created
	 */
	public CallAction getAction(String pluginId) {
		// Only the entry for the window's plug-in counts; an entry from another plug-in never
		// touches this window.
		IConfigurationElement source = element;
		IConfigurationElement modify = modifyElements.get(pluginId);
		if (modify != null) {
			// Removal wins over a class replacement and returns before any class is created.
			if ("false".equals(modify.getAttribute("visible"))) { //$NON-NLS-1$ //$NON-NLS-2$
				return null;
			}
			if (modify.getAttribute("class") != null) { //$NON-NLS-1$
				// Only the class is swapped; id, label and icon always come from the callAction
				// element.
				source = modify;
			}
		}
		try {
			// A new instance on every call, so each window gets its own action.
			CallAction action = (CallAction) source.createExecutableExtension("class"); //$NON-NLS-1$
			action.setId(getId());
			if (element.getAttribute("label") != null) { //$NON-NLS-1$
				action.setText(element.getAttribute("label")); //$NON-NLS-1$
			}
			if (element.getAttribute("icon") != null) { //$NON-NLS-1$
				// The icon path is resolved in the contributing plug-in's bundle, not this
				// plug-in's.
				action.setImageDescriptor(ImageUtils.loadImageInJob(namespaceId, element.getAttribute("icon"))); //$NON-NLS-1$
			}
			return action;
		} catch (CoreException e) {
			// A failed creation gives the same null as a removed action, so callers skip null.
			logger.log(Level.WARNING, e.getMessage(), e);
			return null;
		}
	}
}
