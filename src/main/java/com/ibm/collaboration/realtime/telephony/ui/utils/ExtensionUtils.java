/*
 * Passes a participant to each participantDisplayInformation contribution the plug-in holds.
 */
package com.ibm.collaboration.realtime.telephony.ui.utils;

import com.ibm.collaboration.realtime.telephony.Participant;
import com.ibm.collaboration.realtime.telephony.ui.TelephonyUIPlugin;
import com.ibm.collaboration.realtime.telephony.ui.extension.ParticipantDisplayInformationElement;

/**
 * Applies the plug-in's extension contributions.
 */
public class ExtensionUtils {
	/** Hands the participant to every participantDisplayInformation contribution. */
	public static void updateParticipantDisplayInformation(Participant participant) {
		// If a contribution's class cannot be created, update logs that failure instead of
		// throwing, and the loop moves on to the next element.
		for (ParticipantDisplayInformationElement element : TelephonyUIPlugin.getDefault().getParticipantDisplayInformationElements()) {
			element.update(participant);
		}
	}
}
