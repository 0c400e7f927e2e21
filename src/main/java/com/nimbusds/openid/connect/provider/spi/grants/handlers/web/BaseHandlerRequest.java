package com.nimbusds.openid.connect.provider.spi.grants.handlers.web;

import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.http.HTTPRequest;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.oauth2.sdk.token.BearerAccessToken;
import com.nimbusds.oauth2.sdk.util.JSONObjectUtils;
import com.nimbusds.openid.connect.provider.spi.grants.TokenRequestParameters;

import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minidev.json.JSONObject;

/**
 * Base Web API grant handler request.
 */
public class BaseHandlerRequest {


	private final Issuer issuer;


	private final URL url;


	private final BearerAccessToken accessToken;


	private final TokenRequestParameters tokenRequestParams;


	private final ClientID clientID;


	private final Optional<Boolean> confidentialClient;


	private final JSONObject clientMetadata;


	/**
	 * Creates a new grant handler request.
	 *
	 * @param issuer             The OpenID Provider issuer identifier.
	 * @param url                The API URL of the web endpoint.
	 * @param accessToken        The access token.
	 * @param tokenRequestParams The additional parameters from the
	 *                           token request.
	 * @param clientID           The requesting client ID.
	 * @param confidentialClient The confidential client flag, empty if
	 *                           not specified.
	 * @param clientMetadata     The requesting client metadata.
	 */
	public BaseHandlerRequest(final Issuer issuer,
				  final URL url,
				  final BearerAccessToken accessToken,
				  final TokenRequestParameters tokenRequestParams,
				  final ClientID clientID,
				  final Optional<Boolean> confidentialClient,
				  final JSONObject clientMetadata) {

		this.issuer = issuer;
		this.url = url;
		this.accessToken = accessToken;
		this.tokenRequestParams = tokenRequestParams;
		this.clientID = clientID;
		this.confidentialClient = confidentialClient;
		this.clientMetadata = clientMetadata;
	}


	/**
	 * Gets the OpenID Provider issuer identifier.
	 *
	 * @return The issuer.
	 */
	public Issuer getIssuer() {

		return issuer;
	}


	/**
	 * Gets the API URL of the web endpoint.
	 *
	 * @return The URL.
	 */
	public URL getURL() {

		return url;
	}


	/**
	 * Gets the access token for the web API.
	 *
	 * @return The access token.
	 */
	public BearerAccessToken getAccessToken() {

		return accessToken;
	}


	/**
	 * Gets the additional parameters from the token request.
	 *
	 * @return The token request parameters.
	 */
	public TokenRequestParameters getTokenRequestParameters() {

		return tokenRequestParams;
	}


	/**
	 * Gets the requesting client ID.
	 *
	 * @return The client ID.
	 */
	public ClientID getClientID() {

		return clientID;
	}


	/**
	 * Gets the confidential client flag.
	 *
	 * @return The flag, empty if not specified.
	 */
	public Optional<Boolean> isConfidentialClient() {

		return confidentialClient;
	}


	/**
	 * Gets the requesting client metadata.
	 *
	 * @return The client metadata.
	 */
	public JSONObject getClientMetadata() {

		return clientMetadata;
	}


	/**
	 * Returns the JSON object representation of this request.
	 *
	 * @return The JSON object.
	 */
	public JSONObject toJSONObject() {

		JSONObject o = new JSONObject();
		o.put("iss", issuer.getValue());
		o.put("client_id", clientID.getValue());
		confidentialClient.ifPresent(confidential -> o.put("confidential", confidential));
		o.put("client_metadata", clientMetadata);

		if (tokenRequestParams.scope() != null) {
			o.put("scope", tokenRequestParams.scope());
		}

		if (! tokenRequestParams.customParameters().isEmpty()) {
			o.put("custom_params", new JSONObject(tokenRequestParams.customParameters()));
		}

		return o;
	}


	/**
	 * Parses a grant handler request.
	 *
	 * @param httpRequest The HTTP request to parse.
	 *
	 * @return The grant handler request.
	 *
	 * @throws ParseException If parsing failed.
	 */
	public static BaseHandlerRequest parse(final HTTPRequest httpRequest)
		throws ParseException {

		JSONObject o = httpRequest.getQueryAsJSONObject();

		Map<String, List<String>> customParams = new HashMap<>();
		if (o.containsKey("custom_params")) {
			JSONObject params = JSONObjectUtils.getJSONObject(o, "custom_params");
			for (String name: params.keySet()) {
				customParams.put(name, JSONObjectUtils.getStringList(params, name));
			}
		}

		return new BaseHandlerRequest(
			new Issuer(JSONObjectUtils.getString(o, "iss")),
			httpRequest.getURL(),
			BearerAccessToken.parse(httpRequest.getAuthorization()),
			new TokenRequestParameters(JSONObjectUtils.getStringList(o, "scope", null), customParams),
			new ClientID(JSONObjectUtils.getString(o, "client_id")),
			o.containsKey("confidential") ? Optional.of(JSONObjectUtils.getBoolean(o, "confidential")) : Optional.empty(),
			JSONObjectUtils.getJSONObject(o, "client_metadata"));
	}
}
