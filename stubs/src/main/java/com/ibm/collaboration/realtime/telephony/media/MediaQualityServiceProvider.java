// Stand-in for the telephony core's media quality service, looked up in the host's service hub.
package com.ibm.collaboration.realtime.telephony.media;

public interface MediaQualityServiceProvider {
	String SERVICE_TYPE = "com.ibm.collaboration.realtime.telephony.media.MediaQualityServiceProvider";

	void start() throws Exception;

	void stop() throws Exception;
}
