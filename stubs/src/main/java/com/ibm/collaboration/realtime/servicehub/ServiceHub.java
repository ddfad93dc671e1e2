// Stand-in for the host client's service hub: services by type (none unless registered).
// Host control: registerService(String type, Object service).
package com.ibm.collaboration.realtime.servicehub;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ServiceHub {
	private static final Map<String, Object> services = new ConcurrentHashMap<>();

	public static void registerService(String type, Object service) {
		services.put(type, service);
	}

	public static Object getService(String type) throws ServiceException {
		return services.get(type);
	}
}
