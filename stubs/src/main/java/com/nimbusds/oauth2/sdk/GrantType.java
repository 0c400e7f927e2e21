// Stand-in for the maker's grant type.
package com.nimbusds.oauth2.sdk;

import com.nimbusds.oauth2.sdk.id.Identifier;

/**
 * The constructor is private here but public in the SDK.
 */
public final class GrantType extends Identifier {

	public static final GrantType TOKEN_EXCHANGE = new GrantType("urn:ietf:params:oauth:grant-type:token-exchange");

	private GrantType(final String value) {
		super(value);
	}
}
