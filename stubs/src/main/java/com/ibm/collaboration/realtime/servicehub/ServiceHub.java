// Stand-in for the host client's service hub: services by type (none is registered).
package com.ibm.collaboration.realtime.servicehub;

public class ServiceHub {
	public static Object getService(String type) throws ServiceException {
		return null;
	}
}
