// Stand-in for the maker's property parse exception.
package com.thetransactioncompany.util;

public class PropertyParseException extends Exception {

	private final String key;

	public PropertyParseException(final String message, final String key) {
		super(message);
		this.key = key;
	}

	/**
	 * Appends the value to the message; no getPropertyValue.
	 */
	public PropertyParseException(final String message, final String key, final String value) {
		this(message + ": " + value, key);
	}

	public String getPropertyKey() {
		return key;
	}
}
