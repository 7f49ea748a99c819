package org.calvotec.util;

/**
 * Thrown when the user cancels what was asked of them; a cancel is not a failure and is not
 * reported as one.
 */
public class UserCancelException extends Exception {

	/** The one instance thrown for a plain cancel. */
	public static final UserCancelException CANCEL_GENERIC = new UserCancelException("Cancelled by the user");

	public UserCancelException(String message) {
		super(message);
	}
}
