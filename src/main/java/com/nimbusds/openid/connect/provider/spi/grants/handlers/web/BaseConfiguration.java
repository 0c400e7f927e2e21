package com.nimbusds.openid.connect.provider.spi.grants.handlers.web;

import com.nimbusds.common.config.ConfigurationException;
import com.nimbusds.oauth2.sdk.token.BearerAccessToken;
import com.thetransactioncompany.util.PropertyParseException;
import com.thetransactioncompany.util.PropertyRetriever;

import java.net.URL;
import java.util.List;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Base Web API grant handler configuration.
 */
public abstract class BaseConfiguration {


	/**
	 * Enables / disables the grant handler.
	 */
	public final boolean enable;


	/**
	 * The URL of the web API, {@code null} if disabled.
	 */
	public final @Nullable URL url;


	/**
	 * The access token for the web API, {@code null} if disabled.
	 */
	public final @Nullable BearerAccessToken apiAccessToken;


	/**
	 * The names of the client metadata fields passed to the web API.
	 */
	public final List<String> clientMetadata;


	/**
	 * The names of the custom token request parameters passed to the
	 * web API.
	 */
	public final List<String> customParams;


	/**
	 * The grant short name.
	 */
	public final String grantShortName;


	/**
	 * The log prefix.
	 */
	public final String logPrefix;


	/**
	 * Creates a new base configuration from the specified properties.
	 *
	 * @param prefix         The property prefix.
	 * @param props          The configuration properties.
	 * @param grantShortName The grant short name.
	 * @param logPrefix      The log prefix.
	 *
	 * @throws ConfigurationException On a missing or invalid property.
	 */
	public BaseConfiguration(final String prefix, final Properties props, final String grantShortName, final String logPrefix)
		throws ConfigurationException {

		this.grantShortName = grantShortName;
		this.logPrefix = logPrefix;

		PropertyRetriever pr = new PropertyRetriever(props, true);

		try {
			enable = pr.getOptBoolean(prefix + "enable", false);

			// The web API settings are only parsed when enabled
			url = enable ? pr.getURL(prefix + "url") : null;
			apiAccessToken = enable ? new BearerAccessToken(pr.getString(prefix + "apiAccessToken")) : null;
			clientMetadata = enable ? pr.getOptStringList(prefix + "clientMetadata", List.of()) : List.of();
			customParams = enable ? pr.getOptStringList(prefix + "customParams", List.of()) : List.of();

		} catch (PropertyParseException e) {
			throw new ConfigurationException(e.getMessage() + ": Property: " + e.getPropertyKey());
		}
	}


	/**
	 * Logs the configuration settings at INFO level.
	 */
	public void log() {

		Logger log = LogManager.getLogger("MAIN");

		log.info("[" + logPrefix + "0000] " + grantShortName + " grant handler: Enabled: {}", enable);

		if (! enable) {
			return;
		}

		log.info("[" + logPrefix + "0001] " + grantShortName + " grant handler: Web API URL: {}", url);
		log.info("[" + logPrefix + "0002] " + grantShortName + " grant handler: Web API access token: [hidden]");
		log.info("[" + logPrefix + "0003] " + grantShortName + " grant handler: Client metadata passed to the web API: {}", clientMetadata);
		log.info("[" + logPrefix + "0004] " + grantShortName + " grant handler: Custom token request parameters passed to the web API: {}", customParams);
	}
}
