// Stand-in for the host client's stored phone number of a contact: a value and its label.
package com.ibm.collaboration.realtime.contacts.storage;

public class PhoneNumber {
	private final String value;
	private final String label;

	public PhoneNumber(String value, String label) {
		this.value = value;
		this.label = label;
	}

	public String getValue() {
		return value;
	}

	public String getLabel() {
		return label;
	}
}
