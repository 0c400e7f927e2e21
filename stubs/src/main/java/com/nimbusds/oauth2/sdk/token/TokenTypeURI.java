// Stand-in for the maker's RFC 8693 token type URI.
package com.nimbusds.oauth2.sdk.token;

import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.id.Identifier;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Holds three RFC 8693 type constants; the SDK also defines refresh token and SAML types.
 */
public final class TokenTypeURI extends Identifier {

	public static final TokenTypeURI ACCESS_TOKEN = new TokenTypeURI("urn:ietf:params:oauth:token-type:access_token");

	public static final TokenTypeURI ID_TOKEN = new TokenTypeURI("urn:ietf:params:oauth:token-type:id_token");

	public static final TokenTypeURI JWT = new TokenTypeURI("urn:ietf:params:oauth:token-type:jwt");

	private TokenTypeURI(final String value) {
		super(value);
	}

	public URI getURI() {
		return URI.create(getValue());
	}

	public static TokenTypeURI parse(final String value)
		throws ParseException {
		try {
			if (value != null && new URI(value).isAbsolute()) {
				return new TokenTypeURI(value);
			}
		} catch (URISyntaxException e) {
			// reported below
		}
		throw new ParseException("Invalid token type URI: " + value);
	}
}
