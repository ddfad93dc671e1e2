// Stand-in for the host client's service hub error.
package com.ibm.collaboration.realtime.servicehub;

public class ServiceException extends Exception {
	private static final long serialVersionUID = 1L;
}
