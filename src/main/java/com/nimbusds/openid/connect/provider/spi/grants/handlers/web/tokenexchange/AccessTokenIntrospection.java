package com.nimbusds.openid.connect.provider.spi.grants.handlers.web.tokenexchange;

import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.TokenIntrospectionSuccessResponse;
import com.nimbusds.oauth2.sdk.util.JSONObjectUtils;

import net.jcip.annotations.Immutable;
import net.minidev.json.JSONObject;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Subject access token introspection. Immutable.
 */
@Immutable
public final class AccessTokenIntrospection {


	private final @Nullable String id;


	private final TokenIntrospectionSuccessResponse response;


	/**
	 * Creates a new subject access token introspection.
	 *
	 * @param id       The ID of the remote introspector that passed the
	 *                 token, {@code null} for local introspection.
	 * @param response The token introspection response.
	 */
	public AccessTokenIntrospection(final @Nullable String id, final TokenIntrospectionSuccessResponse response) {

		this.id = id;
		this.response = response;
	}


	/**
	 * Gets the ID of the remote introspector that passed the token.
	 *
	 * @return The ID, {@code null} for local introspection.
	 */
	public @Nullable String getID() {

		return id;
	}


	/**
	 * Gets the token introspection response.
	 *
	 * @return The token introspection response.
	 */
	public TokenIntrospectionSuccessResponse getResponse() {

		return response;
	}


	/**
	 * Returns the JSON object representation of this introspection.
	 *
	 * @return The JSON object.
	 */
	public JSONObject toJSONObject() {

		JSONObject o = new JSONObject();
		if (id != null) {
			o.put("introspector", id);
		}
		o.put("response", response.toJSONObject());
		return o;
	}


	/**
	 * Parses a subject access token introspection.
	 *
	 * @param o The JSON object to parse.
	 *
	 * @return The subject access token introspection.
	 *
	 * @throws ParseException If parsing failed.
	 */
	public static AccessTokenIntrospection parse(final JSONObject o)
		throws ParseException {

		return new AccessTokenIntrospection(
			o.containsKey("introspector") ? JSONObjectUtils.getString(o, "introspector") : null,
			TokenIntrospectionSuccessResponse.parse(JSONObjectUtils.getJSONObject(o, "response")));
	}
}
