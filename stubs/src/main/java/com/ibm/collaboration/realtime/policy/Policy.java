// Stand-in for the host client's policy: an attribute id, its value and its type code.
package com.ibm.collaboration.realtime.policy;

public class Policy {
	private final String attrId;
	private final Object attrValue;
	private final byte attrType;

	public Policy(String attrId, Object attrValue, byte attrType) {
		this.attrId = attrId;
		this.attrValue = attrValue;
		this.attrType = attrType;
	}

	public String getAttrId() {
		return attrId;
	}

	public Object getAttrValue() {
		return attrValue;
	}

	public byte getAttrType() {
		return attrType;
	}
}
