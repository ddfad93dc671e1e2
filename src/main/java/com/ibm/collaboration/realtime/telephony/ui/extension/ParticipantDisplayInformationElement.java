package com.ibm.collaboration.realtime.telephony.ui.extension;

import com.ibm.collaboration.realtime.telephony.Participant;

import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;

/**
 * A participantDisplayInformation contribution: element
 * "participantDisplayInformation" with the attributes id and class (a
 * java.util.function.Consumer of Participant that updates what the call
 * window shows of a participant).
 */
public class ParticipantDisplayInformationElement {
	private static final Logger logger = Logger.getLogger(ParticipantDisplayInformationElement.class.getName());

	private final IConfigurationElement element;
	/**
	 * Created on first update and then reused for every participant. It stays null while creation
	 * fails, so creation is tried again on each update.
	 */
	private Consumer<Participant> updater;

	public ParticipantDisplayInformationElement(IConfigurationElement element) {
		this.element = element;
	}

	public String getId() {
		return element.getAttribute("id"); //$NON-NLS-1$
	}

	/** Hands the participant to the contributed class, created on first use. */
	@SuppressWarnings("unchecked")
	public void update(Participant participant) {
		try {
			if (updater == null) {
				updater = (Consumer<Participant>) element.createExecutableExtension("class"); //$NON-NLS-1$
			}
			updater.accept(participant);
		} catch (CoreException e) {
			logger.log(Level.WARNING, e.getMessage(), e);
		}
	}
}
