package com.ibm.collaboration.realtime.telephony.ui.validator;

import com.ibm.collaboration.realtime.people.Person;
import com.ibm.collaboration.realtime.telephony.internal.CallOptionsInternal;
import com.ibm.collaboration.realtime.telephony.internal.CallValidationError;
import com.ibm.collaboration.realtime.ui.DisplayLoop;

import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.jface.dialogs.MessageDialog;

/**
 * A check run on a call before it is placed: {@link #isValid} says whether the check
 * applies, {@link #validateCall} whether the call may go ahead.
 */
public abstract class AbstractCallValidator {

	/**
	 * Insertion ordered; a callee marked again keeps its place with the new reason. Never cleared,
	 * so entries build up across validations.
	 */
	private final Map<Person, CallValidationError> notCallable = new LinkedHashMap<Person, CallValidationError>();

	public abstract boolean isValid(CallOptionsInternal callOptions);

	public abstract boolean validateCall(CallOptionsInternal callOptions);

	/**
	 * @return The callees marked not callable by {@link #validateCall}, with the reason.
	 */
	public Map<Person, CallValidationError> getNotCallable() {
		// The live map, not a copy.
		return notCallable;
	}

	/**
	 * Shows the error to the user.
	 */
	public void handleValidationMessageError(final CallValidationError error) {
		// Queued on the display thread, so it can be called from any thread and returns before the
		// dialog shows.
		DisplayLoop.getDisplay().asyncExec(new Runnable() {
			public void run() {
				MessageDialog.openError(null, error.getTitle(), error.getMessage());
			}
		});
	}

	protected void setNotCallableWithReason(Person callee, CallValidationError error) {
		notCallable.put(callee, error);
	}
}
