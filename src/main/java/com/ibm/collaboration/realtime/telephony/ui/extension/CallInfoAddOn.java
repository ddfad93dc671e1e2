package com.ibm.collaboration.realtime.telephony.ui.extension;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;

/**
 * A callInfoAddOn contribution: element "callInfoAddOn" with the attributes
 * id and class. The contributed class is created with the add-on.
 */
public class CallInfoAddOn {
	private final String id;
	private final Object addOn;

	/**
	 * Creation happens here, so a bad class throws CoreException from the constructor and no
	 * add-on object exists.
	 */
	public CallInfoAddOn(IConfigurationElement element) throws CoreException {
		id = element.getAttribute("id"); //$NON-NLS-1$
		addOn = element.createExecutableExtension("class"); //$NON-NLS-1$
	}

	public String getId() {
		return id;
	}

	public Object getAddOn() {
		return addOn;
	}
}
