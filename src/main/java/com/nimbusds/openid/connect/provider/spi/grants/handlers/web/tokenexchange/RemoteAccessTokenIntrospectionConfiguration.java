package com.nimbusds.openid.connect.provider.spi.grants.handlers.web.tokenexchange;

import com.nimbusds.oauth2.sdk.auth.ClientAuthentication;
import com.nimbusds.oauth2.sdk.auth.ClientAuthenticationMethod;
import com.nimbusds.oauth2.sdk.auth.ClientSecretBasic;
import com.nimbusds.oauth2.sdk.auth.Secret;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.util.StringUtils;
import com.thetransactioncompany.util.PropertyParseException;
import com.thetransactioncompany.util.PropertyRetriever;

import java.net.URL;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;

import net.jcip.annotations.Immutable;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Configuration for remote access token introspection.
 */
@Immutable
public final class RemoteAccessTokenIntrospectionConfiguration {


	/**
	 * The external introspection endpoint.
	 */
	public final URL endpoint;


	/**
	 * Supported client 3rd party authentication methods.
	 */
	public static final Set<ClientAuthenticationMethod> SUPPORTED_AUTH_METHODS = Set.of(
		ClientAuthenticationMethod.NONE,
		ClientAuthenticationMethod.CLIENT_SECRET_BASIC
	);


	/**
	 * The client authentication method for the 3rd party (external)
	 * introspection endpoint. Must be one of
	 * {@code #SUPPORTED_AUTH_METHODS}.
	 */
	public final ClientAuthenticationMethod authMethod;


	/**
	 * The client ID for the 3rd party (external) introspection
	 * endpoint, {@code null} if not specified.
	 */
	public final @Nullable ClientID clientID;


	/**
	 * The client secret for the 3rd party (external) introspection
	 * endpoint, {@code null} if not specified.
	 */
	public final @Nullable Secret clientSecret;


	/**
	 * Connection timeout (ms), zero or negative for no timeout.
	 */
	public final int connectTimeout;


	/**
	 * Read timeout (ms), zero or negative for no timeout.
	 */
	public final int readTimeout;


	/**
	 * Creates a new remote access token introspection configuration.
	 *
	 * @param endpoint       The external introspection endpoint.
	 * @param authMethod     The client authentication method for the 3rd
	 *                       party (external) introspection endpoint.
	 *                       Must be one of {@link #SUPPORTED_AUTH_METHODS}.
	 *                       Required.
	 * @param clientID       The client ID for the 3rd party (external)
	 *                       introspection endpoint, {@code null} if not
	 *                       specified.
	 * @param clientSecret   The client secret for the 3rd party
	 *                       (external) introspection endpoint,
	 *                       {@code null} if not specified.
	 * @param connectTimeout The HTTP connect timeout, in milliseconds,
	 *                       zero or negative for no timeout. Required.
	 * @param readTimeout    The HTTP response read timeout, in
	 *                       milliseconds, zero or negative for no
	 *                       timeout. Required.
	 */
	public RemoteAccessTokenIntrospectionConfiguration(final URL endpoint,
							   final ClientAuthenticationMethod authMethod,
							   final @Nullable ClientID clientID,
							   final @Nullable Secret clientSecret,
							   final int connectTimeout,
							   final int readTimeout) {

		// A null endpoint fails here with a NullPointerException, before any field is set.
		Objects.requireNonNull(endpoint);
		this.endpoint = endpoint;

		Objects.requireNonNull(authMethod);
		// Only NONE and CLIENT_SECRET_BASIC pass, so toClientAuthentication never reaches its
		// IllegalStateException for an instance built through this constructor.
		if (! SUPPORTED_AUTH_METHODS.contains(authMethod)) {
			throw new IllegalArgumentException("Unsupported client authentication method: " + authMethod);
		}
		this.authMethod = authMethod;

		// The ID and secret are kept even with NONE, but toClientAuthentication only uses them for
		// basic authentication.
		this.clientID = clientID;
		this.clientSecret = clientSecret;

		// Both values must be present for basic authentication, so the ClientSecretBasic built
		// later never gets a null ID or secret.
		if (ClientAuthenticationMethod.CLIENT_SECRET_BASIC.equals(authMethod)) {

			if (clientID == null) {
				throw new IllegalArgumentException("Basic authentication requires a client ID");
			}

			if (clientSecret == null) {
				throw new IllegalArgumentException("Basic authentication requires a client secret");
			}
		}

		// Timeouts are not range-checked; zero or negative values are kept as given and mean no
		// timeout.
		this.connectTimeout = connectTimeout;
		this.readTimeout = readTimeout;
	}


	/**
	 * Converts this configuration to a client authentication.
	 *
	 * @return The client authentication if {@link #authMethod} is not
	 * {@link ClientAuthenticationMethod#NONE}, otherwise {@code null}.
	 */
	public @Nullable ClientAuthentication toClientAuthentication() {

		if (ClientAuthenticationMethod.NONE.equals(authMethod)) {
			return null;
		}

		if (ClientAuthenticationMethod.CLIENT_SECRET_BASIC.equals(authMethod)) {
			return new ClientSecretBasic(clientID, clientSecret);
		}

		throw new IllegalStateException();
	}


	/**
	 * Parses a new remote access token introspection configuration.
	 *
	 * @param prefix The property key name prefix.
	 * @param props  The properties to parse. Must not be {@code null}.
	 *
	 * @return The configuration.
	 *
	 * @throws PropertyParseException On a missing or invalid property.
	 */
	public static RemoteAccessTokenIntrospectionConfiguration parse(final String prefix,
									final Properties props)
		throws PropertyParseException {

		PropertyRetriever pr = new PropertyRetriever(props, true);

		// The endpoint key has no default, unlike every other key read here. Keys are the prefix
		// plus the name, e.g. prefix "x." gives "x.endpoint".
		URL endpoint = pr.getURL(prefix + "endpoint");

		// An absent authMethod key falls back to NONE's value, so the default needs no
		// credentials.
		ClientAuthenticationMethod authMethod = new ClientAuthenticationMethod(
			pr.getOptString(prefix + "authMethod", ClientAuthenticationMethod.NONE.getValue()));

		// Checked here as well as in the constructor, so a bad value surfaces as a
		// PropertyParseException naming the key, not as an IllegalArgumentException.
		if (! SUPPORTED_AUTH_METHODS.contains(authMethod)) {
			throw new PropertyParseException("Unsupported client authentication method: " + authMethod,
				prefix + "authMethod");
		}

		ClientID clientID = null;
		String clientIDString = pr.getOptString(prefix + "clientID", null);
		// Blank or whitespace-only values count as absent and leave the ID null.
		if (StringUtils.isNotBlank(clientIDString)) {
			clientID = new ClientID(clientIDString);
		}

		Secret clientSecret = null;
		String secretString = pr.getOptString(prefix + "clientSecret", null);
		if (StringUtils.isNotBlank(secretString)) {
			clientSecret = new Secret(secretString);
		}

		// Repeats the constructor rule so the error names the missing key, clientID before
		// clientSecret.
		if (ClientAuthenticationMethod.CLIENT_SECRET_BASIC.equals(authMethod)) {

			if (clientID == null) {
				throw new PropertyParseException("Basic authentication requires a client ID", prefix + "clientID");
			}

			if (clientSecret == null) {
				throw new PropertyParseException("Basic authentication requires a client secret", prefix + "clientSecret");
			}
		}

		// Absent timeouts default to 0, meaning no timeout.
		int connectTimeout = pr.getOptInt(prefix + "connectTimeout", 0);
		int readTimeout = pr.getOptInt(prefix + "readTimeout", 0);

		return new RemoteAccessTokenIntrospectionConfiguration(
			endpoint,
			authMethod,
			clientID,
			clientSecret,
			connectTimeout,
			readTimeout
		);
	}
}
