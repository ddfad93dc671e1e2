package com.ibm.collaboration.realtime.telephony.ui.menu.extension;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.jface.action.Action;

/**
 * A menu item contributed to the call window: element "menuAction" with the
 * attributes id, label and class (a Runnable run when the item is chosen).
 */
public class CallMenuAction extends Action {
	private static final Logger logger = Logger.getLogger(CallMenuAction.class.getName());

	private final String namespaceId;
	private Runnable runnable;

	public CallMenuAction(String namespaceId, IConfigurationElement element) {
		super(element.getAttribute("label")); //$NON-NLS-1$
		this.namespaceId = namespaceId;
		setId(element.getAttribute("id")); //$NON-NLS-1$
		try {
			// Created once here. A failure is logged and leaves runnable null, yet the item keeps
			// its label and id.
			runnable = (Runnable) element.createExecutableExtension("class"); //$NON-NLS-1$
		} catch (CoreException e) {
			logger.log(Level.WARNING, e.getMessage(), e);
		}
	}

	/** @return the id of the plug-in that contributed the item */
	public String getNamespaceId() {
		return namespaceId;
	}

	/** @return the contributed runnable, or null if it could not be created */
	public Runnable getRunnable() {
		return runnable;
	}

	public void run() {
		runnable.run();
	}
}
