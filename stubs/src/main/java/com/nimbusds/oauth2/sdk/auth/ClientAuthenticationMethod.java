// Stand-in for the maker's client authentication method.
package com.nimbusds.oauth2.sdk.auth;

import com.nimbusds.oauth2.sdk.id.Identifier;

/**
 * Only two methods are defined here, unlike the SDK class, which has many more.
 */
public final class ClientAuthenticationMethod extends Identifier {

	public static final ClientAuthenticationMethod NONE = new ClientAuthenticationMethod("none");

	public static final ClientAuthenticationMethod CLIENT_SECRET_BASIC = new ClientAuthenticationMethod("client_secret_basic");

	public ClientAuthenticationMethod(final String value) {
		super(value);
	}
}
