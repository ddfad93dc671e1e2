// Stand-in for the telephony core's helpers: URIs and phone numbers, addresses, community logout.
package com.ibm.collaboration.realtime.telephony.internal.util;

import com.ibm.collaboration.realtime.people.Person;
import com.ibm.collaboration.realtime.telephony.Address;
import com.ibm.collaboration.realtime.telephony.internal.CallInternal;
import com.ibm.collaboration.realtime.telephony.internal.CallManagerImpl;
import com.ibm.collaboration.realtime.telephony.number.TelephoneNumberService;

public final class TelephonyCoreUtil {
	private static final TelephoneNumberService NUMBERS = new TelephoneNumberService();
	private static volatile boolean sutLiteEnabled;

	private TelephonyCoreUtil() {
	}

	/** The one shared service, so its settings can be read back. */
	public static TelephoneNumberService createTelephoneNumberService() {
		return NUMBERS;
	}

	public static boolean isSutLiteEnabled() {
		return sutLiteEnabled;
	}

	public static void setIsSutLiteEnabled(boolean enabled) {
		sutLiteEnabled = enabled;
	}

	public static String getCallCommunityId(String callId) {
		CallInternal call = CallManagerImpl.getInstance().getCall(callId);
		return call == null ? null : call.getCommunityId();
	}

	public static Address createAddress(Person person, String addressUri) {
		return new Address(person == null ? null : person.getCommunityId());
	}

	public static void addTelephonyServiceCommunity(String communityId) {
	}

	public static void removeTelephonyServiceCommunity(String communityId) {
	}

	/** The community's calls end and its services become unavailable. */
	public static void handleCommunityLogout(String communityId) {
		CallManagerImpl.getInstance().logout(communityId);
	}

	/** "tel:" and the number without spaces, dots, dashes and brackets; a URI is kept as it is. */
	public static String convertPhoneNumberToAddressUri(String number) {
		if (number == null || number.indexOf(':') >= 0) {
			return number;
		}
		return "tel:" + number.replaceAll("[\\s().-]", "");
	}

	/** Same digits, whatever the URI scheme and punctuation. */
	public static boolean isSamePhoneNumber(String a, String b) {
		String da = digits(a);
		return !da.isEmpty() && da.equals(digits(b));
	}

	private static String digits(String number) {
		return number == null ? "" : number.replaceAll("^[a-zA-Z0-9]+:", "").replaceAll("\\D", "");
	}

	public static boolean isTelUri(String uri) {
		return hasScheme(uri, "tel:");
	}

	public static boolean isSipUri(String uri) {
		return hasScheme(uri, "sip:") || hasScheme(uri, "sips:");
	}

	public static boolean isH323Uri(String uri) {
		return hasScheme(uri, "h323:");
	}

	private static boolean hasScheme(String uri, String scheme) {
		return uri != null && uri.regionMatches(true, 0, scheme, 0, scheme.length());
	}
}
