// Stand-in for the telephony core's listener of media policies: applies the audio/video port policies, ends calls on disconnect.
package com.ibm.collaboration.realtime.telephony.policy;

import com.ibm.collaboration.realtime.magiccarpet.MessageEvent;
import com.ibm.collaboration.realtime.magiccarpet.MessageEventAdapter;
import com.ibm.collaboration.realtime.magiccarpet.MessageEventConstants;
import com.ibm.collaboration.realtime.telephony.internal.CallManagerImpl;
import com.ibm.collaboration.realtime.telephony.internal.util.TelephonyCoreUtil;

public class MediaPolicyListener extends MessageEventAdapter {
	@Override
	public boolean handleMessageEvent(MessageEvent event) {
		Object value = event.getProperty("policyValue");
		if (event.matches(MessageEventConstants.PolicyChanged) && value != null) {
			if ("im.2017".equals(event.getProperty("policyKey"))) {
				CallManagerImpl.getInstance().setAudioPort(value.toString());
			} else if ("im.2018".equals(event.getProperty("policyKey"))) {
				CallManagerImpl.getInstance().setVideoPort(value.toString());
			}
		} else if (event.matches(MessageEventConstants.ImDisconnected) && event.getProperty("connectionUID") != null) {
			TelephonyCoreUtil.handleCommunityLogout((String) event.getProperty("connectionUID"));
		}
		return false;
	}
}
