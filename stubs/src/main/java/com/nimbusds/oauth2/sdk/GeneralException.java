// Stand-in for the maker's GeneralException.
package com.nimbusds.oauth2.sdk;

public class GeneralException extends Exception {

	private final ErrorObject error;

	public GeneralException(final ErrorObject error) {
		super(error.description() != null ? error.description() : error.code());
		this.error = error;
	}

	public ErrorObject getErrorObject() {
		return error;
	}
}
