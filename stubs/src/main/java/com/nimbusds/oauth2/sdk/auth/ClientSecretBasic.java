// Stand-in for the maker's client_secret_basic authentication (RFC 6749, section 2.3.1).
package com.nimbusds.oauth2.sdk.auth;

import com.nimbusds.oauth2.sdk.http.HTTPRequest;
import com.nimbusds.oauth2.sdk.id.ClientID;

import java.net.URLEncoder;
import java.util.Base64;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class ClientSecretBasic extends ClientAuthentication {

	private final ClientID clientID;

	private final Secret secret;

	public ClientSecretBasic(final ClientID clientID, final Secret secret) {
		this.clientID = clientID;
		this.secret = secret;
	}

	@Override
	public void applyTo(final HTTPRequest httpRequest) {
		String credentials = URLEncoder.encode(clientID.getValue(), UTF_8) + ":" + URLEncoder.encode(secret.getValue(), UTF_8);
		httpRequest.setAuthorization("Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(UTF_8)));
	}
}
