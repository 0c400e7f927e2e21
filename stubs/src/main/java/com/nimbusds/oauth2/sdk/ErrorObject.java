// Stand-in for the maker's OAuth 2.0 error object.
package com.nimbusds.oauth2.sdk;

import org.checkerframework.checker.nullness.qual.Nullable;

public record ErrorObject(String code, @Nullable String description, int httpStatusCode) {

	public ErrorObject setDescription(final String description) {
		return new ErrorObject(code, description, httpStatusCode);
	}
}
