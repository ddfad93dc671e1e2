// Stand-in for the host client's internal person view: the person's capabilities.
package com.ibm.collaboration.realtime.people;

public interface PersonInternal extends Person {
	boolean isCapabilitySupported(String capabilityId);
}
