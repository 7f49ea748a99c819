package cbit.vcell.xml;

/**
 * Text that is not a readable VCML document.
 */
public class XmlParseException extends Exception {
	public XmlParseException(String message, Throwable cause) {
		super(message, cause);
	}
}
