// Stand-in for the host platform's shutdown listener.
package com.ibm.rcp.platform;

public interface IShutdownListener {
	boolean handleShutdown();
}
