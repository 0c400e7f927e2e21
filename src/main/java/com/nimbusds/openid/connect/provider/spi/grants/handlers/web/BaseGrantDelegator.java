package com.nimbusds.openid.connect.provider.spi.grants.handlers.web;

import com.nimbusds.oauth2.sdk.ErrorObject;
import com.nimbusds.oauth2.sdk.GeneralException;
import com.nimbusds.oauth2.sdk.OAuth2Error;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.http.HTTPRequest;
import com.nimbusds.oauth2.sdk.http.HTTPResponse;
import com.nimbusds.oauth2.sdk.util.JSONObjectUtils;
import com.nimbusds.openid.connect.provider.spi.InitContext;
import com.nimbusds.openid.connect.provider.spi.grants.TokenRequestParameters;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import net.minidev.json.JSONObject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Base delegator of a grant handler to a Web API.
 */
public abstract class BaseGrantDelegator {


	/**
	 * The token endpoint logger.
	 */
	protected final Logger tokenEndpointLog = LogManager.getLogger("TOKEN");


	/**
	 * The configuration file path within the web application.
	 */
	private final String configFilePath;


	/**
	 * The configuration, {@code null} before initialisation.
	 */
	protected BaseConfiguration config;


	/**
	 * Creates a new grant delegator.
	 *
	 * @param configFilePath The configuration file path within the web
	 *                       application.
	 */
	protected BaseGrantDelegator(final String configFilePath) {

		this.configFilePath = configFilePath;
	}


	/**
	 * Loads the configuration from the specified properties.
	 *
	 * @param props The configuration properties.
	 *
	 * @return The configuration.
	 */
	public abstract BaseConfiguration loadConfiguration(final Properties props);


	/**
	 * Gets the configuration.
	 *
	 * @return The configuration, {@code null} before initialisation.
	 */
	public BaseConfiguration getConfiguration() {

		return config;
	}


	/**
	 * Loads and logs the configuration.
	 *
	 * @param initContext The initialisation context.
	 *
	 * @throws Exception If the configuration couldn't be read or is
	 *                   invalid.
	 */
	public void init(final InitContext initContext)
		throws Exception {

		Properties props = new Properties();

		// Without the file only the system properties count
		try (InputStream in = initContext.getResourceAsStream(configFilePath)) {
			if (in != null) {
				props.load(in);
			}
		}

		config = loadConfiguration(props);
		config.log();
	}


	/**
	 * Ensures the grant handler is enabled.
	 *
	 * @throws GeneralException With {@code unsupported_grant_type} if
	 *                          disabled.
	 */
	protected void ensureEnabled()
		throws GeneralException {

		if (! config.enable) {
			throw new GeneralException(OAuth2Error.UNSUPPORTED_GRANT_TYPE);
		}
	}


	/**
	 * Keeps only the custom token request parameters that the web API
	 * is configured to get.
	 *
	 * @param tokenRequestParams The token request parameters.
	 *
	 * @return The token request parameters with the allowed custom
	 *         parameters.
	 */
	protected TokenRequestParameters keepAllowedCustomParams(final TokenRequestParameters tokenRequestParams) {

		Map<String, List<String>> kept = new HashMap<>(tokenRequestParams.customParameters());
		kept.keySet().retainAll(config.customParams);
		return new TokenRequestParameters(tokenRequestParams.scope(), kept);
	}


	/**
	 * Sends the specified request to the web API.
	 *
	 * @param request The request.
	 *
	 * @return The JSON object of the web API's response.
	 *
	 * @throws GeneralException With the web API's OAuth 2.0 error, else
	 *                          {@code server_error}.
	 */
	protected JSONObject send(final BaseHandlerRequest request)
		throws GeneralException {

		HTTPRequest httpRequest = new HTTPRequest(HTTPRequest.Method.POST, request.getURL());
		httpRequest.setAuthorization(request.getAccessToken().toAuthorizationHeader());
		httpRequest.setContentType("application/json");
		httpRequest.setQuery(request.toJSONObject().toJSONString());

		String error = null;

		try {
			HTTPResponse httpResponse = httpRequest.send();

			if (httpResponse.getStatusCode() == 200) {
				return httpResponse.getContentAsJSONObject();
			}

			error = "HTTP status " + httpResponse.getStatusCode();

			// The web API may refuse the grant with an OAuth 2.0 error
			if (httpResponse.getStatusCode() / 100 == 4) {
				JSONObject o = httpResponse.getContentAsJSONObject();
				throw new GeneralException(new ErrorObject(JSONObjectUtils.getString(o, "error"), o.getAsString("error_description"), httpResponse.getStatusCode()));
			}

		} catch (IOException | ParseException e) {
			error = (error != null ? error + ": " : "") + e.getMessage();
		}

		tokenEndpointLog.error("[{}0300] {} grant handler: Web API request failed: {}",
			config.logPrefix, config.grantShortName, error);

		throw new GeneralException(OAuth2Error.SERVER_ERROR);
	}
}
