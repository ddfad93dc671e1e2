package com.ibm.collaboration.realtime.telephony.ui.actions;

import com.ibm.collaboration.realtime.people.Person;
import com.ibm.collaboration.realtime.telephony.ui.CListener;
import com.ibm.collaboration.realtime.telephony.ui.CommunityAdapter;
import com.ibm.collaboration.realtime.telephony.ui.TelephonyUtil;

import org.eclipse.jface.action.Action;

/**
 * Calls the persons selected in the host (buddy list, chat window). The host
 * hands the selection through setSelection; the action is enabled while the
 * selection's community allows its kind of call.
 */
public class TelephonyPersonAction extends Action {
	private final String serviceType;
	/**
	 * Never null: setSelection turns null into an empty array, so refreshStatus can read the
	 * length.
	 */
	private Person[] selection = new Person[0];

	/**
	 * @param serviceType the kind of call placed: "audio", "video" or "telephone"
	 */
	public TelephonyPersonAction(String id, String text, String serviceType) {
		super(text);
		setId(id);
		this.serviceType = serviceType;
		refreshStatus();
	}

	public void setSelection(Person[] persons) {
		selection = persons == null ? new Person[0] : persons;
		refreshStatus();
	}

	public void refreshStatus() {
		// Only the first person's community is checked, so a mixed selection is judged by it. An
		// empty selection disables the action.
		setEnabled(selection.length > 0 && isAllowed(selection[0].getCommunityId()));
	}

	/** @return whether the community allows the action's kind of call */
	protected boolean isAllowed(String communityId) {
		if ("video".equals(serviceType)) { //$NON-NLS-1$
			return CommunityAdapter.isAllowVideoChat(communityId) || CommunityAdapter.isSUTVideoAvailable(communityId);
		}
		if ("telephone".equals(serviceType)) { //$NON-NLS-1$
			return CommunityAdapter.isAllowTelephony(communityId);
		}
		// Every other type, "audio" included, lands here. The SUT audio check takes no community.
		return CommunityAdapter.isAllowVoiceChat(communityId) || CommunityAdapter.isSUTAudioAvailable();
	}

	public void run() {
		CListener listener = TelephonyUtil.getCallListener();
		// Does nothing before loadTelephonyServices or after handleShutdown. It also rechecks the
		// enabled state when run is called directly.
		if (listener != null && isEnabled()) {
			listener.call(selection, serviceType);
		}
	}
}
