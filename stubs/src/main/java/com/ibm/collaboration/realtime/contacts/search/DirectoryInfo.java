// Stand-in for the host client's directory entry of a person: attributes by name (e.g. "ImagePath").
package com.ibm.collaboration.realtime.contacts.search;

import java.util.concurrent.ConcurrentHashMap;

public class DirectoryInfo extends ConcurrentHashMap<String, Object> {
	private static final long serialVersionUID = 1L;
}
