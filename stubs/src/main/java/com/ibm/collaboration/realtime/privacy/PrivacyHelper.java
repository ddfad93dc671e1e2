// Stand-in for the host client's privacy settings: the selective status list.
// Host control: getInstance().getCombinedSelectiveStatusList().add(person).
package com.ibm.collaboration.realtime.privacy;

public class PrivacyHelper {
	private static final PrivacyHelper INSTANCE = new PrivacyHelper();
	private final StatusList selectiveStatusList = new StatusList();

	public static PrivacyHelper getInstance() {
		return INSTANCE;
	}

	public StatusList getCombinedSelectiveStatusList() {
		return selectiveStatusList;
	}
}
