package com.nimbusds.openid.connect.provider.spi.grants.handlers.web.tokenexchange;

import com.thetransactioncompany.util.PropertyParseException;
import com.thetransactioncompany.util.PropertyRetriever;

import java.net.URL;
import java.util.Objects;
import java.util.Properties;

import net.jcip.annotations.Immutable;

/**
 * Configuration for subject token JWT verification.
 */
@Immutable
public final class JWTVerificationConfiguration {


	/**
	 * The JWK set URI.
	 */
	public final URL jwkSetURI;


	/**
	 * Connection timeout (ms), zero or negative for no timeout.
	 */
	public final int connectTimeout;


	/**
	 * Read timeout (ms), zero or negative for no timeout.
	 */
	public final int readTimeout;


	/**
	 * Creates a new JWT verification configuration.
	 *
	 * @param jwkSetURI      The JWK set URI.
	 * @param connectTimeout The HTTP connect timeout, in milliseconds,
	 *                       zero or negative for no timeout.
	 * @param readTimeout    The HTTP response read timeout, in
	 *                       milliseconds, zero or negative for no
	 *                       timeout.
	 */
	public JWTVerificationConfiguration(final URL jwkSetURI, final int connectTimeout, final int readTimeout) {

		this.jwkSetURI = Objects.requireNonNull(jwkSetURI);
		this.connectTimeout = connectTimeout;
		this.readTimeout = readTimeout;
	}


	/**
	 * Parses a new JWT verification configuration.
	 *
	 * @param prefix The property key name prefix.
	 * @param props  The properties to parse.
	 *
	 * @return The configuration.
	 *
	 * @throws PropertyParseException On a missing or invalid property.
	 */
	public static JWTVerificationConfiguration parse(final String prefix, final Properties props)
		throws PropertyParseException {

		PropertyRetriever pr = new PropertyRetriever(props, true);

		return new JWTVerificationConfiguration(
			pr.getURL(prefix + "jwkSetURI"),
			pr.getOptInt(prefix + "connectTimeout", 0),
			pr.getOptInt(prefix + "readTimeout", 0));
	}
}
