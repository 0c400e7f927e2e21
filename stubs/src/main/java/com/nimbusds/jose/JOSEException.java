// Stand-in for the maker's JOSEException.
package com.nimbusds.jose;

public class JOSEException extends Exception {

	public JOSEException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
