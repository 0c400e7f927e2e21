package com.nimbusds.openid.connect.provider.spi.grants.handlers.web.tokenexchange;

import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.http.HTTPRequest;
import com.nimbusds.oauth2.sdk.id.Audience;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.oauth2.sdk.token.BearerAccessToken;
import com.nimbusds.oauth2.sdk.token.TokenTypeURI;
import com.nimbusds.oauth2.sdk.token.TypelessToken;
import com.nimbusds.oauth2.sdk.tokenexchange.TokenExchangeGrant;
import com.nimbusds.oauth2.sdk.util.CollectionUtils;
import com.nimbusds.oauth2.sdk.util.JSONObjectUtils;
import com.nimbusds.openid.connect.provider.spi.grants.TokenRequestParameters;
import com.nimbusds.openid.connect.provider.spi.grants.handlers.web.BaseHandlerRequest;

import java.net.URL;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import net.minidev.json.JSONObject;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Web API token exchange grant handler request.
 */
public final class TokenExchangeGrantHandlerRequest extends BaseHandlerRequest {
	
	
	/**
	 * The OAuth 2.0 token exchange grant.
	 */
	private final TokenExchangeGrant grant;


	/**
	 * The local or remote subject token introspection, {@code null} if
	 * not used / configured.
	 */
	private final @Nullable AccessTokenIntrospection accessTokenIntrospection;


	/**
	 * The JWT profile for OAuth 2.0 Access Tokens verification, 
	 * {@code null} if not used / configured.
	 */
	private final @Nullable JWTVerification jwtVerification;
	
	
	/**
	 * Creates a new authorisation grant handler request.
	 *
	 * @param issuer                    The OpenID Provider issuer
	 *                                  identifier.
	 * @param url                       The API URL of the web
	 *                                  endpoint.
	 * @param accessToken               The access token.
	 * @param grant                     The OAuth 2.0 token exchange
	 *                                  grant. Must not be
	 *                                  {@code null}.
	 * @param tokenRequestParams        The additional parameters from
	 *                                  the issuance request.
	 * @param accessTokenIntrospection  The local or remote subject
	 *                                  token introspection,
	 *                                  {@code null} if not used /
	 *                                  configured.
	 * @param jwtVerification           The JWT profile for OAuth 2.0
	 *                                  Access Tokens verification,
	 *                                  {@code null} if not used /
	 *                                  configured.
	 * @param clientID                  The requesting client ID.
	 * @param confidentialClient        {@code true} if the requesting
	 *                                  client is confidential,
	 *                                  {@code false} if the client is
	 *                                  public.
	 * @param clientMetadata            The requesting client
	 *                                  metadata.
	 */
	public TokenExchangeGrantHandlerRequest(final Issuer issuer,
						final URL url,
						final BearerAccessToken accessToken,
						final TokenExchangeGrant grant,
						final TokenRequestParameters tokenRequestParams,
						final @Nullable AccessTokenIntrospection accessTokenIntrospection,
						final @Nullable JWTVerification jwtVerification,
						final ClientID clientID,
						final boolean confidentialClient,
						final JSONObject clientMetadata) {
		
		// The confidential flag is always present for this grant, so it is wrapped in a non-empty
		// Optional.
		super(issuer, url, accessToken, tokenRequestParams, clientID, Optional.of(confidentialClient), clientMetadata);
		
		// The grant is mandatory and fails fast here; the introspection and verification may be
		// null.
		Objects.requireNonNull(grant);
		this.grant = grant;
		
		this.accessTokenIntrospection = accessTokenIntrospection;

		this.jwtVerification = jwtVerification;
	}
	
	
	/**
	 * Gets the OAuth 2.0 token exchange grant.
	 *
	 * @return The OAuth 2.0 token exchange grant.
	 */
	public TokenExchangeGrant getGrant() {
		
		return grant;
	}
	
	
	/**
	 * Gets the local or remote subject token introspection.
	 *
	 * @return The introspection, {@code null} if not used / configured.
	 */
	public @Nullable AccessTokenIntrospection getAccessTokenIntrospection() {
	
		return accessTokenIntrospection;
	}


	/**
	 * Gets the JWT profile for OAuth 2.0 Access Tokens verification.
	 *
	 * @return The JWT profile for OAuth 2.0 Access Tokens verification,
	 *         {@code null} if not used / configured.
	 */
	public @Nullable JWTVerification getSubjectTokenVerification() {

		return jwtVerification;
	}


	/**
	 * Returns the JSON object representation of this authorisation grant
	 * handler request.
	 *
	 * @return The JSON object.
	 */
	@Override
	public JSONObject toJSONObject() {

		JSONObject o = super.toJSONObject();

		// The subject token and its type are always written. The keys match those read by parse(),
		// so the JSON round-trips.
		o.put("subject_token", getGrant().getSubjectToken().getValue());
		o.put("subject_token_type", getGrant().getSubjectTokenType().getURI().toString());

		// Optional members are written only when present, so parse() leaves them null.
		if (getAccessTokenIntrospection() != null) {
			o.put("subject_token_introspection", getAccessTokenIntrospection().toJSONObject());
		}

		if (getSubjectTokenVerification() != null) {
			o.put("subject_token_verification", getSubjectTokenVerification().toJSONObject());
		}

		if (CollectionUtils.isNotEmpty(getGrant().getAudience())) {
			o.put("audience", Audience.toStringList(getGrant().getAudience()));
		}

		if (getGrant().getRequestedTokenType() != null) {
			o.put("requested_token_type", getGrant().getRequestedTokenType().getURI().toString());
		}

		if (getGrant().getActorToken() != null) {
			o.put("actor_token", getGrant().getActorToken().getValue());
		}

		if (getGrant().getActorTokenType() != null) {
			o.put("actor_token_type", getGrant().getActorTokenType().getURI().toString());
		}

		return o;
	}


	/**
	 * Parses a Web API token exchange grant handler request.
	 *
	 * @param httpRequest The HTTP request to parse. Must not be
	 *                    {@code null}.
	 *
	 * @return The Web API token exchange grant handler request.
	 *
	 * @throws ParseException If parsing failed.
	 */
	public static TokenExchangeGrantHandlerRequest parse(final HTTPRequest httpRequest)
		throws ParseException {
		
		// Each token exchange member is removed after it is read. The remaining JSON is then
		// parsed as the common handler request.
		JSONObject jsonObject = httpRequest.getQueryAsJSONObject();

		// Required; parsing fails if subject_token or subject_token_type is absent or not a
		// string.
		TypelessToken subjectToken = new TypelessToken(JSONObjectUtils.getString(jsonObject, "subject_token"));
		jsonObject.remove("subject_token");

		TokenTypeURI subjectTokenType = TokenTypeURI.parse(JSONObjectUtils.getString(jsonObject, "subject_token_type"));
		jsonObject.remove("subject_token_type");

		AccessTokenIntrospection tokenIntrospection = null;
		if (jsonObject.containsKey("subject_token_introspection")) {
			tokenIntrospection = AccessTokenIntrospection.parse(JSONObjectUtils.getJSONObject(jsonObject, "subject_token_introspection"));
		}

		JWTVerification jwtVerification = null;
		if (jsonObject.containsKey("subject_token_verification")) {
			jwtVerification = JWTVerification.parse(JSONObjectUtils.getJSONObject(jsonObject, "subject_token_verification"));
		}

		List<Audience> audienceList = null;
		if (jsonObject.containsKey("audience")) {
			audienceList = Audience.create(JSONObjectUtils.getStringList(jsonObject, "audience"));
			jsonObject.remove("audience");
		}

		TokenTypeURI requestedTokenType = null;
		if (jsonObject.containsKey("requested_token_type")) {
			requestedTokenType = TokenTypeURI.parse(JSONObjectUtils.getString(jsonObject, "requested_token_type"));
			jsonObject.remove("requested_token_type");
		}

		TypelessToken actorToken = null;
		if (jsonObject.containsKey("actor_token")) {
			actorToken = new TypelessToken(JSONObjectUtils.getString(jsonObject, "actor_token"));
			jsonObject.remove("actor_token");
		}

		TokenTypeURI actorTokenType = null;
		if (jsonObject.containsKey("actor_token_type")) {
			actorTokenType = TokenTypeURI.parse(JSONObjectUtils.getString(jsonObject, "actor_token_type"));
			jsonObject.remove("actor_token_type");
		}

		// Absent optional members stay null, including the audience list.
		TokenExchangeGrant grant = new TokenExchangeGrant(subjectToken, subjectTokenType, actorToken, actorTokenType, requestedTokenType, audienceList);

		// This overwrites the query of the caller's HTTP request with the reduced JSON.
		httpRequest.setQuery(jsonObject.toJSONString());

		BaseHandlerRequest baseRequest = BaseHandlerRequest.parse(httpRequest);
		
		// The common request treats the confidential flag as optional, but this grant requires it.
		if (baseRequest.isConfidentialClient().isEmpty()) {
			throw new ParseException("Missing boolean client confidential flag");
		}
		
		return new TokenExchangeGrantHandlerRequest(
			baseRequest.getIssuer(),
			baseRequest.getURL(),
			baseRequest.getAccessToken(),
			grant,
			baseRequest.getTokenRequestParameters(),
			tokenIntrospection,
			jwtVerification,
			baseRequest.getClientID(),
			baseRequest.isConfidentialClient().get(),
			baseRequest.getClientMetadata());
	}
}
