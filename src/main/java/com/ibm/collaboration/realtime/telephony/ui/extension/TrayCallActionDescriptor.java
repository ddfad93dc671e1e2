package com.ibm.collaboration.realtime.telephony.ui.extension;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.jface.action.IAction;

/**
 * A systemTrayCallAction contribution: element "trayCallAction" with the
 * attributes id, label and class (an IAction).
 */
public class TrayCallActionDescriptor {
	private static final Logger logger = Logger.getLogger(TrayCallActionDescriptor.class.getName());

	private final IConfigurationElement element;

	public TrayCallActionDescriptor(String namespaceId, IConfigurationElement element) {
		this.element = element;
	}

	public String getId() {
		return element.getAttribute("id"); //$NON-NLS-1$
	}

	/** @return a new instance of the action, or null if it cannot be created */
	public IAction getAction() {
		try {
			// A new instance on every call; the id always comes from the element, overriding any
			// id the class set.
			IAction action = (IAction) element.createExecutableExtension("class"); //$NON-NLS-1$
			action.setId(getId());
			if (element.getAttribute("label") != null) { //$NON-NLS-1$
				action.setText(element.getAttribute("label")); //$NON-NLS-1$
			}
			return action;
		} catch (CoreException e) {
			// Creation failure is logged and returns null; callers skip a null action.
			logger.log(Level.WARNING, e.getMessage(), e);
			return null;
		}
	}
}
