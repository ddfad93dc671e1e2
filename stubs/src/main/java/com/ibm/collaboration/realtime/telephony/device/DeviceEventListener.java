// Stand-in for the telephony core's device event listener.
package com.ibm.collaboration.realtime.telephony.device;

import com.ibm.collaboration.realtime.telephony.exception.TelephonyServiceException;

public interface DeviceEventListener {
	void processDeviceEvent(DeviceEvent event) throws TelephonyServiceException;
}
