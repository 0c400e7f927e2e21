// Stand-in for the maker's TypelessToken.
package com.nimbusds.oauth2.sdk.token;

public final class TypelessToken extends Token {

	public TypelessToken(final String value) {
		super(value);
	}
}
