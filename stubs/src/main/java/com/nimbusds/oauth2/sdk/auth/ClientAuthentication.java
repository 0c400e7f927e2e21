// Stand-in for the maker's client authentication base class.
package com.nimbusds.oauth2.sdk.auth;

import com.nimbusds.oauth2.sdk.http.HTTPRequest;

public abstract class ClientAuthentication {

	public abstract void applyTo(final HTTPRequest httpRequest);
}
