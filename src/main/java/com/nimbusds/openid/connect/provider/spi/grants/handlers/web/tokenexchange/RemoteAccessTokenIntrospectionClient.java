package com.nimbusds.openid.connect.provider.spi.grants.handlers.web.tokenexchange;

import com.nimbusds.oauth2.sdk.GeneralException;
import com.nimbusds.oauth2.sdk.OAuth2Error;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.TokenIntrospectionSuccessResponse;
import com.nimbusds.oauth2.sdk.auth.ClientAuthentication;
import com.nimbusds.oauth2.sdk.http.HTTPRequest;
import com.nimbusds.oauth2.sdk.http.HTTPResponse;
import com.nimbusds.oauth2.sdk.token.Token;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Remote (3rd party) access token introspection client (RFC 7662).
 */
public class RemoteAccessTokenIntrospectionClient {


	private final Map<String, RemoteAccessTokenIntrospectionConfiguration> configs;


	/**
	 * Creates a new remote access token introspection client.
	 *
	 * @param configs The remote introspector configurations, by ID.
	 */
	public RemoteAccessTokenIntrospectionClient(final Map<String, RemoteAccessTokenIntrospectionConfiguration> configs) {

		this.configs = configs;
	}


	/**
	 * Returns {@code true} if at least one remote introspector is
	 * configured.
	 *
	 * @return {@code true} if configured, else {@code false}.
	 */
	public boolean isConfigured() {

		return ! configs.isEmpty();
	}


	/**
	 * Introspects the specified token at each remote introspector in
	 * turn.
	 *
	 * @param token The token.
	 *
	 * @return The introspection of the first introspector that found the
	 *         token active.
	 *
	 * @throws GeneralException If no introspector found the token active.
	 * @throws ClientException  If an introspector couldn't be used.
	 */
	public AccessTokenIntrospection introspect(final Token token)
		throws GeneralException, ClientException {

		for (Map.Entry<String, RemoteAccessTokenIntrospectionConfiguration> en: configs.entrySet()) {

			HTTPRequest httpRequest = new HTTPRequest(HTTPRequest.Method.POST, en.getValue().endpoint);
			httpRequest.setContentType("application/x-www-form-urlencoded");
			httpRequest.setQuery("token=" + URLEncoder.encode(token.getValue(), StandardCharsets.UTF_8));
			httpRequest.setConnectTimeout(en.getValue().connectTimeout);
			httpRequest.setReadTimeout(en.getValue().readTimeout);

			ClientAuthentication clientAuth = en.getValue().toClientAuthentication();
			if (clientAuth != null) {
				clientAuth.applyTo(httpRequest);
			}

			TokenIntrospectionSuccessResponse response;
			try {
				HTTPResponse httpResponse = httpRequest.send();
				if (httpResponse.getStatusCode() != 200) {
					throw new ParseException("HTTP status " + httpResponse.getStatusCode());
				}
				response = TokenIntrospectionSuccessResponse.parse(httpResponse.getContentAsJSONObject());
			} catch (IOException | ParseException e) {
				throw new ClientException(en.getKey() + ": " + e.getMessage(), e);
			}

			if (response.isActive()) {
				return new AccessTokenIntrospection(en.getKey(), response);
			}
		}

		throw new GeneralException(OAuth2Error.INVALID_GRANT.setDescription("Invalid subject token"));
	}
}
