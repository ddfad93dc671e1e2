// Stand-in for the telephony core's phone number rules: extension delimiters and dialling prefixes.
package com.ibm.collaboration.realtime.telephony.number;

public class TelephoneNumberService {
	private volatile String extensionDelimiters;
	private volatile String nationalPrefixes;
	private volatile String internationalPrefixes;

	public void setExtensionDelimiters(String delimiters) {
		extensionDelimiters = delimiters;
	}

	public String getExtensionDelimiters() {
		return extensionDelimiters;
	}

	public void setNationalPrefixes(String prefixes) {
		nationalPrefixes = prefixes;
	}

	public String getNationalPrefixes() {
		return nationalPrefixes;
	}

	public void setInternationalPrefixes(String prefixes) {
		internationalPrefixes = prefixes;
	}

	public String getInternationalPrefixes() {
		return internationalPrefixes;
	}
}
