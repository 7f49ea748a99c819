package ucar.units_vcell;

/**
 * Stand-in for the outside units library's lexer error (the library is not served): thrown when a unit symbol
 * cannot be read.
 */
public class TokenMgrError extends Error {
	public TokenMgrError(String message) {
		super(message);
	}
}
