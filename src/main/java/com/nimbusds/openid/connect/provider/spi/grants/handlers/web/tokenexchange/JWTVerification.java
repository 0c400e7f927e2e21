package com.nimbusds.openid.connect.provider.spi.grants.handlers.web.tokenexchange;

import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.util.JSONObjectUtils;

import net.jcip.annotations.Immutable;
import net.minidev.json.JSONObject;

/**
 * Subject token JWT verification. Immutable.
 */
@Immutable
public final class JWTVerification {


	private final String id;


	private final JSONObject claims;


	/**
	 * Creates a new subject token JWT verification.
	 *
	 * @param id     The ID of the verifier that passed the JWT.
	 * @param claims The verified JWT claims.
	 */
	public JWTVerification(final String id, final JSONObject claims) {

		this.id = id;
		this.claims = claims;
	}


	/**
	 * Gets the ID of the verifier that passed the JWT.
	 *
	 * @return The verifier ID.
	 */
	public String getID() {

		return id;
	}


	/**
	 * Gets the verified JWT claims.
	 *
	 * @return The JWT claims.
	 */
	public JSONObject getClaims() {

		return claims;
	}


	/**
	 * Returns the JSON object representation of this verification.
	 *
	 * @return The JSON object.
	 */
	public JSONObject toJSONObject() {

		JSONObject o = new JSONObject();
		o.put("verifier", id);
		o.put("claims", claims);
		return o;
	}


	/**
	 * Parses a subject token JWT verification.
	 *
	 * @param o The JSON object to parse.
	 *
	 * @return The subject token JWT verification.
	 *
	 * @throws ParseException If parsing failed.
	 */
	public static JWTVerification parse(final JSONObject o)
		throws ParseException {

		return new JWTVerification(JSONObjectUtils.getString(o, "verifier"), JSONObjectUtils.getJSONObject(o, "claims"));
	}
}
