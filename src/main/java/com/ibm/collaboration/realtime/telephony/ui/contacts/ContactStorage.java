package com.ibm.collaboration.realtime.telephony.ui.contacts;

import com.ibm.collaboration.realtime.contacts.search.DirectoryInfo;
import com.ibm.collaboration.realtime.contacts.storage.PhoneNumber;
import com.ibm.collaboration.realtime.people.PersonInternal;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the phone numbers of a person's contact card (the person's directory
 * attributes telephoneNumber, mobile and homePhone).
 */
public class ContactStorage {
	private static final String[][] PHONE_ATTRIBUTES = {
		{ "telephoneNumber", "Work" }, { "mobile", "Mobile" }, { "homePhone", "Home" } }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$

	public PhoneNumber[] getPhoneNumbers(PersonInternal person) {
		List<PhoneNumber> numbers = new ArrayList<PhoneNumber>();
		DirectoryInfo info = person.getDirectoryInfo();
		// Without directory info the result is empty. The table order fixes the result order:
		// Work, Mobile, Home.
		for (int i = 0; info != null && i < PHONE_ATTRIBUTES.length; i++) {
			Object value = info.get(PHONE_ATTRIBUTES[i][0]);
			// An attribute that is absent or not a String is skipped, so a person may yield fewer
			// than three numbers.
			if (value instanceof String) {
				numbers.add(new PhoneNumber((String) value, PHONE_ATTRIBUTES[i][1]));
			}
		}
		return numbers.toArray(new PhoneNumber[numbers.size()]);
	}
}
