// Stand-in for the telephony core's listener of media policies: ends calls on disconnect.
package com.ibm.collaboration.realtime.telephony.policy;

import com.ibm.collaboration.realtime.magiccarpet.MessageEvent;
import com.ibm.collaboration.realtime.magiccarpet.MessageEventAdapter;
import com.ibm.collaboration.realtime.magiccarpet.MessageEventConstants;
import com.ibm.collaboration.realtime.telephony.internal.util.TelephonyCoreUtil;

public class MediaPolicyListener extends MessageEventAdapter {
	@Override
	public boolean handleMessageEvent(MessageEvent event) {
		if (event.matches(MessageEventConstants.ImDisconnected) && event.getProperty("connectionUID") != null) {
			TelephonyCoreUtil.handleCommunityLogout((String) event.getProperty("connectionUID"));
		}
		return false;
	}
}
