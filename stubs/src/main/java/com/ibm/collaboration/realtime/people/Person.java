// Stand-in for the host client's person (a contact or the local user of a community).
package com.ibm.collaboration.realtime.people;

import java.beans.PropertyChangeListener;

import com.ibm.collaboration.realtime.contacts.search.DirectoryInfo;

public interface Person {
	String getId();

	String getDisplayName();

	String getCommunityId();

	int getStatus();

	/** Asks for the current status again; listeners get a "status" property change. */
	void refreshStatus();

	DirectoryInfo getDirectoryInfo();

	void addPropertyChangeListener(PropertyChangeListener listener);

	void removePropertyChangeListener(PropertyChangeListener listener);
}
