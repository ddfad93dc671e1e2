package com.ibm.collaboration.realtime.telephony.ui.validator;

import com.ibm.collaboration.realtime.people.Person;
import com.ibm.collaboration.realtime.people.PersonInternal;
import com.ibm.collaboration.realtime.telephony.core.strings.Messages;
import com.ibm.collaboration.realtime.telephony.internal.CallOptionsInternal;
import com.ibm.collaboration.realtime.telephony.internal.CallValidationError;
import com.ibm.collaboration.realtime.telephony.internal.util.CallUtil;
import com.ibm.collaboration.realtime.telephony.ui.ServiceProviderUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Validates that the callees are callable and have the voice/video chat
 * capability. Validation does not apply to telephone or SIP trunk calls.
 */
public class CalleesPolicyValidator extends AbstractCallValidator {

	private static final String CNAME = CalleesPolicyValidator.class.getName();
		
	private static final Logger LOGGER = Logger.getLogger(CalleesPolicyValidator.class.getPackage().getName());

	/**
	 * Determines if validation applies.
	 * 
	 * @param callOptions
	 *            The call to place.
	 * @return true if validation is applicable.
	 */
	public boolean isValid(CallOptionsInternal callOptions) {
		if (LOGGER.isLoggable(Level.FINER)) {
			LOGGER.entering(CNAME, "isValid", callOptions); //$NON-NLS-1$
		}
		
		// Telephone calls and SIP trunk calls skip this validator entirely.
		boolean ret = !(callOptions.isTelephoneCall() || ServiceProviderUtil.isSIPTrunkCall(callOptions.getServiceProviderId(), callOptions.getCallees()));
		
		if (LOGGER.isLoggable(Level.FINER)) {
			LOGGER.exiting(CNAME, "isValid", Boolean.valueOf(ret)); //$NON-NLS-1$
		}
		return ret;
	}

	/**
	 * Validates the call callees.
	 * 
	 * @param callOptions
	 *            The call to validate.
	 * @return true if the call callees are valid.
	 */
	public boolean validateCall(CallOptionsInternal callOptions) {
		if (LOGGER.isLoggable(Level.FINER)) {
			LOGGER.entering(CNAME, "validateCall", callOptions); //$NON-NLS-1$
		}

		//
		// Initialize return to true
		//
		boolean ret = true;

		//
		// Iterate thru the callees
		//
		Person[] callees = callOptions.getCallees();
		for (int i = 0; i < callees.length; i++) {

			Person callee = callees[i];

			//
			// Is the callee valid?
			//
			boolean isValidCallee;
			// When the call manager supports SIP URIs, a display name starting with "sip" bypasses
			// both the status and capability checks.
			if (callOptions.getCallManager().isCapabilitySupported("sipUri") && callee.getDisplayName().startsWith("sip")) { //$NON-NLS-1$ //$NON-NLS-2$
				
				if (LOGGER.isLoggable(Level.FINER)) {
					LOGGER.finer("Allow call to SIP contact: " + callee.getDisplayName()); //$NON-NLS-1$
				}
				
				isValidCallee = true;
			}
			
			else {
				// Status rules depend on the call type; c2c accepts more statuses, as set out in
				// isCallable.
				boolean callable = isCallable(callee.getStatus(), CallUtil.getCallType(callOptions));
				// Telephone calls only need a callable status, with no chat capability required.
				// Because isValid excludes telephone calls, this branch is reached only if
				// validateCall is called directly.
				if (callOptions.isTelephoneCall()) {
					
					if (LOGGER.isLoggable(Level.FINER)) {
						LOGGER.finer("Allow telephone call is callable: " + callable); //$NON-NLS-1$
					}
					
					isValidCallee = callable;
					
				} else if (callOptions.isVideoCall()) {
					boolean hasVideoChat = ((PersonInternal) callee).isCapabilitySupported("com.ibm.st.capVideoChat"); //$NON-NLS-1$
						
					if (LOGGER.isLoggable(Level.FINER)) {
						LOGGER.finer("Allow video call is callable: " + callable + " and has video chat:" + hasVideoChat); //$NON-NLS-1$ //$NON-NLS-2$
					}
						
					isValidCallee = callable && hasVideoChat;
				} else {
					boolean hasVoiceChat = ((PersonInternal) callee).isCapabilitySupported("voiceChat"); //$NON-NLS-1$
					
					if (LOGGER.isLoggable(Level.FINER)) {
						LOGGER.finer("Allow video call is callable: " + callable + " and has voice chat:" + hasVoiceChat); //$NON-NLS-1$ //$NON-NLS-2$
					}
					
					isValidCallee = callable && hasVoiceChat;
				}
			}

			//
			// If the user is not valid, we will need to alert the user as to
			// which users are the problems.
			//
			if (isValidCallee == false) {
				//
				// If they tried to call a single callee, show only
				// one message.
				//
				if (callees.length == 1) {
					//
					// This is the message for a single call callee
					//
					CallValidationError error = new CallValidationError(2, Messages.cannot_complete_call, Messages.cannot_participate_warning);
					handleValidationMessageError(error);
					//
					// A single invalid callee fails the validation
					//
					ret = false;
				}
				//
				// If they are trying to make a group call, mark the
				// callee as not callable with the reason
				//
				else {
					String message;
					message = Messages.bind(Messages.no_voice_or_video, callee.getDisplayName());
					// Statuses 3 and 8 get the do-not-disturb message instead of the
					// missing-capability message.
					if (callee.getStatus() == 3 || callee.getStatus() == 8) {
						message = Messages.bind(Messages.person_to_call_is_dnd_title, callee.getDisplayName());
					}
					CallValidationError error = new CallValidationError(2, Messages.cannot_call_title, message);
					setNotCallableWithReason(callee, error);
				}
			}
		}

		if (LOGGER.isLoggable(Level.FINER)) {
			LOGGER.exiting(CNAME, "validateCall", Boolean.valueOf(ret)); //$NON-NLS-1$
		}

		return ret;
	}

	/**
	 * Returns if a person is callable.
	 * 
	 * @param status
	 * @param callType
	 * @return true or false
	 */
	private boolean isCallable(int status, String callType) {
		if (LOGGER.isLoggable(Level.FINER)) {
			LOGGER.entering(CNAME, "isCallable", new Object[] { Integer.valueOf(status), callType }); //$NON-NLS-1$
		}

		boolean ret = false;

		//
		// These statuses are always callable
		//
		if (status == 1 || status == 2 || status == 4 || status == 5) {
			ret = true;
		}

		//
		// For c2c calls, these statuses are callable as well
		//
		if ("c2c".equals(callType) && (status == 6 || status == 7 || status == 10 || status == 0)) { //$NON-NLS-1$
			ret = true;
		}

		if (LOGGER.isLoggable(Level.FINER)) {
			LOGGER.exiting(CNAME, "isCallable", Boolean.valueOf(ret)); //$NON-NLS-1$
		}

		return ret;
	}
}
