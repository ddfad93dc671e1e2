// Stand-in for the host client's policy cache: the policies per community and key.
// Host control: setPolicy(String communityId, String key, Object value, byte type) stores the policy and posts a
// PolicyChanged MessageEvent (policyKey, policyValue, policyType (Byte), connectionUID); CommunityUtil.login posts the
// community's policies again.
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
		Policy policy = new Policy(key, value, type);
		policies.put(communityId + "/" + key, policy);
		post(communityId, policy);
	}

	/** Posts the community's policies again, as the server hands them to the host at each login. */
	public void postPolicies(String communityId) {
		for (Map.Entry<String, Policy> e : policies.entrySet()) {
			if (e.getKey().startsWith(communityId + "/")) {
				post(communityId, e.getValue());
			}
		}
	}

	private void post(String communityId, Policy policy) {
		MessageEvent event = new MessageEvent(MessageEventConstants.PolicyChanged);
		event.setProperty("policyKey", policy.getAttrId());
		event.setProperty("policyValue", policy.getAttrValue());
		event.setProperty("policyType", policy.getAttrType());
		event.setProperty("connectionUID", communityId);
		MessageProcessor.getInstance().postMessageEvent(event);
	}
}
