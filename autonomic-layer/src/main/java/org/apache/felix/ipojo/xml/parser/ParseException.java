/*
 * Checked exception that carries only a message, with no wrapped cause.
 */
package org.apache.felix.ipojo.xml.parser;

public class ParseException extends Exception {
	private static final long serialVersionUID = 1L;
	
	public ParseException(String msg) {
		super(msg);
	}
}
