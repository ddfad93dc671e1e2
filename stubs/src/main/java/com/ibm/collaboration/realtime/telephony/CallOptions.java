// Stand-in for the telephony core's options of a call; its properties hold "ServiceProviderId".
package com.ibm.collaboration.realtime.telephony;

import java.util.Properties;

public interface CallOptions {
	Properties getProperties();
}
