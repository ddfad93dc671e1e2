package com.ibm.collaboration.realtime.telephony.ui.actions;

import com.ibm.collaboration.realtime.telephony.EndpointDescriptor;
import com.ibm.collaboration.realtime.telephony.ui.CommunityAdapter;
import com.ibm.collaboration.realtime.telephony.ui.TelephonyUIPlugin;
import com.ibm.collaboration.realtime.telephony.ui.endpoint.EndpointManager;

import java.util.List;

import org.eclipse.jface.action.Action;

/**
 * The toolbar's preferred device button: each run makes the next displayed
 * device, voicemail aside, the preferred one. Enabled while calls are allowed, unless the
 * disablePreferredDevicesAction preference is set.
 */
public class PreferredDevicesAction extends Action {
	private static PreferredDevicesAction toolBarInstance;

	public PreferredDevicesAction() {
		super("Preferred Device"); //$NON-NLS-1$
		setId(CommunityAdapter.PREF_DEVICE_ACTION);
		toolBarInstance = this;
		// Sets the initial enabled state. Later permission or preference changes take effect only
		// when refreshStatus is called again.
		refreshStatus();
	}

	/** @return the action created last, or null */
	public static PreferredDevicesAction getToolBarInstance() {
		return toolBarInstance;
	}

	public void refreshStatus() {
		setEnabled((CommunityAdapter.isAllowVoiceChat() || CommunityAdapter.isAllowTelephony()
				|| CommunityAdapter.isSUTAudioAvailable()) && !TelephonyUIPlugin.isDisablePreferredDevicesAction());
	}

	public void run() {
		List<EndpointDescriptor> endpoints = EndpointManager.getEndpointsToDisplay();
		// Voicemail devices are taken out, so the cycle never makes one preferred.
		endpoints.removeIf(EndpointDescriptor::isVoicemailDevice);
		if (!endpoints.isEmpty()) {
			// With three endpoints and the preferred one at index 2, (2+1)%3 wraps to 0. A
			// preferred endpoint that is not in the list gives indexOf -1, which selects index 0.
			int next = (endpoints.indexOf(EndpointManager.getPreferredEndpoint()) + 1) % endpoints.size();
			EndpointManager.setPreferredEndpoint(endpoints.get(next).getKey(), null, true);
		}
	}
}
