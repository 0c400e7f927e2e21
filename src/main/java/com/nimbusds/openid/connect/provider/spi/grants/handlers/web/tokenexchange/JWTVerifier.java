package com.nimbusds.openid.connect.provider.spi.grants.handlers.web.tokenexchange;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.proc.BadJOSEException;
import com.nimbusds.oauth2.sdk.token.Token;

import java.io.IOException;
import java.text.ParseException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minidev.json.JSONObject;

import org.jose4j.http.Get;
import org.jose4j.jwk.HttpsJwks;
import org.jose4j.jwk.JsonWebKey;
import org.jose4j.jwt.consumer.InvalidJwtException;
import org.jose4j.jwt.consumer.JwtConsumerBuilder;
import org.jose4j.jwx.JsonWebStructure;
import org.jose4j.keys.resolvers.JwksVerificationKeyResolver;
import org.jose4j.lang.JoseException;

/**
 * Subject token JWT verifier, against the JWK sets of one or more
 * issuers.
 */
public class JWTVerifier {


	/**
	 * The JWK sets, by verifier ID, fetched when first needed and then
	 * cached.
	 */
	private final Map<String, HttpsJwks> jwkSets = new HashMap<>();


	/**
	 * Creates a new JWT verifier.
	 *
	 * @param configs The JWT verification configurations, by ID.
	 */
	public JWTVerifier(final Map<String, JWTVerificationConfiguration> configs) {

		configs.forEach((id, config) -> {
			Get get = new Get();
			get.setConnectTimeout(Math.max(config.connectTimeout, 0));
			get.setReadTimeout(Math.max(config.readTimeout, 0));
			HttpsJwks jwkSet = new HttpsJwks(config.jwkSetURI.toString());
			jwkSet.setSimpleHttpGet(get);
			jwkSets.put(id, jwkSet);
		});
	}


	/**
	 * Returns {@code true} if at least one JWT verifier is configured.
	 *
	 * @return {@code true} if configured, else {@code false}.
	 */
	public boolean isConfigured() {

		return ! jwkSets.isEmpty();
	}


	/**
	 * Verifies the specified token as a signed JWT: its signature with
	 * a key of a configured JWK set, its expiration and not-before time.
	 *
	 * @param token The token.
	 *
	 * @return The verification of the first verifier that passed it.
	 *
	 * @throws ParseException   If the token is no JWT.
	 * @throws BadJOSEException If no verifier passed it.
	 * @throws JOSEException    If a JWK set couldn't be fetched or read.
	 */
	public JWTVerification verify(final Token token)
		throws ParseException, BadJOSEException, JOSEException {

		try {
			JsonWebStructure.fromCompactSerialization(token.getValue());
		} catch (JoseException e) {
			throw new ParseException(e.getMessage(), 0);
		}

		InvalidJwtException rejection = null;

		for (Map.Entry<String, HttpsJwks> en: jwkSets.entrySet()) {

			List<JsonWebKey> keys;
			try {
				keys = en.getValue().getJsonWebKeys();
			} catch (JoseException | IOException e) {
				throw new JOSEException(en.getKey() + ": " + e.getMessage(), e);
			}

			try {
				// Any audience is accepted
				JSONObject claims = new JSONObject(new JwtConsumerBuilder()
					.setVerificationKeyResolver(new JwksVerificationKeyResolver(keys))
					.setSkipDefaultAudienceValidation()
					.build()
					.processToClaims(token.getValue())
					.getClaimsMap());
				return new JWTVerification(en.getKey(), claims);
			} catch (InvalidJwtException e) {
				rejection = e;
			}
		}

		throw new BadJOSEException(rejection != null ? rejection.getMessage() : "No JWT verifier", rejection);
	}
}
