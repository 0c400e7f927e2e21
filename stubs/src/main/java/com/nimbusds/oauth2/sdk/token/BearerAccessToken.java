// Stand-in for the maker's BearerAccessToken.
package com.nimbusds.oauth2.sdk.token;

import com.nimbusds.oauth2.sdk.ParseException;

public final class BearerAccessToken extends Token {

	public BearerAccessToken(final String value) {
		super(value);
	}

	public String toAuthorizationHeader() {
		return "Bearer " + getValue();
	}

	public static BearerAccessToken parse(final String authorizationHeader)
		throws ParseException {
		if (authorizationHeader == null || ! authorizationHeader.startsWith("Bearer ")) {
			throw new ParseException("Missing or invalid bearer access token");
		}
		// A blank token passes here; the SDK rejects blank values.
		return new BearerAccessToken(authorizationHeader.substring(7));
	}
}
