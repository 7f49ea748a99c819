package org.calvotec.util;

/**
 * The model database could not do what was asked: a refused sign-in, a document that is not there or not the
 * user's to change, or storage that could not be read or written. The message says which, for the user.
 */
public class DataAccessException extends Exception {
	public DataAccessException(String message) {
		super(message);
	}

	public DataAccessException(String message, Throwable cause) {
		super(message, cause);
	}
}
