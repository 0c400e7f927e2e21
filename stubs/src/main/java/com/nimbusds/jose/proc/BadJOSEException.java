// Stand-in for the maker's BadJOSEException.
package com.nimbusds.jose.proc;

public class BadJOSEException extends Exception {

	public BadJOSEException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
