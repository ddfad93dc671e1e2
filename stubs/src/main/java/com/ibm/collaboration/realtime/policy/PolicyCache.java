// Stand-in for the host client's policy cache: the policies per community and key.
// Host control: setPolicy(String communityId, String key, Object value, byte type) stores the policy and posts a
// PolicyChanged MessageEvent (policyKey, policyValue, policyType (Byte), connectionUID).
package com.ibm.collaboration.realtime.policy;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.ibm.collaboration.realtime.magiccarpet.MessageEvent;
import com.ibm.collaboration.realtime.magiccarpet.MessageEventConstants;
import com.ibm.collaboration.realtime.magiccarpet.messageprocessor.MessageProcessor;

public class PolicyCache {
	private static final PolicyCache INSTANCE = new PolicyCache();
	private final Map<String, Policy> policies = new ConcurrentHashMap<>();

	public static PolicyCache getInstance() {
		return INSTANCE;
	}

	public Policy getPolicy(String communityId, String key) {
		return policies.get(communityId + "/" + key);
	}

	public void setPolicy(String communityId, String key, Object value, byte type) {
		policies.put(communityId + "/" + key, new Policy(key, value, type));
		MessageEvent event = new MessageEvent(MessageEventConstants.PolicyChanged);
		event.setProperty("policyKey", key);
		event.setProperty("policyValue", value);
		event.setProperty("policyType", type);
		event.setProperty("connectionUID", communityId);
		MessageProcessor.getInstance().postMessageEvent(event);
	}
}
