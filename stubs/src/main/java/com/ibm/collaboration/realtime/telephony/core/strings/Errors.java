// Stand-in for the telephony core's error texts (texts in errors.properties).
package com.ibm.collaboration.realtime.telephony.core.strings;

import org.eclipse.osgi.util.NLS;

public class Errors extends NLS {
	public static String initialization_error;
	public static String unknown_service_error;
	public static String invalid_parameter;

	static {
		NLS.initializeMessages("com.ibm.collaboration.realtime.telephony.core.strings.errors", Errors.class);
	}

	private Errors() {
	}
}
