// Stand-in for the host client's person implementation.
// Host controls: setStatus(int) and setDirectoryInfo(DirectoryInfo) fire "status" / "directoryInfo" changes.
package com.ibm.collaboration.realtime.people;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Set;

import com.ibm.collaboration.realtime.contacts.search.DirectoryInfo;

public class PersonImpl implements PersonInternal {
	private final String id;
	private final String displayName;
	private final String communityId;
	private final Set<String> capabilities;
	private final PropertyChangeSupport support = new PropertyChangeSupport(this);
	private volatile int status;
	private volatile DirectoryInfo directoryInfo = new DirectoryInfo();

	PersonImpl(String id, String displayName, String communityId, int status, Set<String> capabilities) {
		this.id = id;
		this.displayName = displayName;
		this.communityId = communityId;
		this.status = status;
		this.capabilities = capabilities;
	}

	public String getId() {
		return id;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getCommunityId() {
		return communityId;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		int old = this.status;
		this.status = status;
		support.firePropertyChange("status", old, status);
	}

	public void refreshStatus() {
		support.firePropertyChange("status", null, status);
	}

	public DirectoryInfo getDirectoryInfo() {
		return directoryInfo;
	}

	public void setDirectoryInfo(DirectoryInfo info) {
		DirectoryInfo old = directoryInfo;
		directoryInfo = info;
		support.firePropertyChange("directoryInfo", old, info);
	}

	public boolean isCapabilitySupported(String capabilityId) {
		return capabilities.contains(capabilityId);
	}

	public void addPropertyChangeListener(PropertyChangeListener listener) {
		support.addPropertyChangeListener(listener);
	}

	public void removePropertyChangeListener(PropertyChangeListener listener) {
		support.removePropertyChangeListener(listener);
	}
}
