/*
 * Reads the web API token exchange grant handler settings from a Properties object into final
 * public fields and writes them to the "MAIN" log. The constructor first lets the base
 * configuration read the shared settings under PREFIX, and when the inherited enable flag is off
 * it stores neutral values and stops. Otherwise it parses the accepted token type lists through
 * parseTokenTypes. It builds the per-id remote introspection and JWT verification maps from
 * properties merged with system properties, using restorePrefix to give each group its full
 * property names back. The two mustPass flags default from what was configured, and log() reports
 * the result after the base class output.
 */
package com.nimbusds.openid.connect.provider.spi.grants.handlers.web.tokenexchange;

import com.nimbusds.common.config.ConfigurationException;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.token.TokenTypeURI;
import com.nimbusds.openid.connect.provider.spi.grants.handlers.web.BaseConfiguration;
import com.thetransactioncompany.util.PropertyFilter;
import com.thetransactioncompany.util.PropertyParseException;
import com.thetransactioncompany.util.PropertyRetriever;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import net.jcip.annotations.Immutable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Web API token exchange grant handler configuration. Immutable.
 */
@Immutable
public final class TokenExchangeGrantHandlerConfiguration extends BaseConfiguration {


	/**
	 * Property prefix, {@code "op.grantHandler.tokenExchange.webAPI."}.
	 */
	public static final String PREFIX = "op.grantHandler.tokenExchange.webAPI.";


	/**
	 * The grant short name.
	 */
	public static final String GRANT_SHORT_NAME = "Token exchange";
	
	
	/**
	 * The log prefix.
	 */
	public static final String LOG_PREFIX = "TEW";
	
	
	/**
	 * The accepted subject token types, {@code null} for all.
	 *
	 * <p>Property: {@code op.grantHandler.tokenExchange.webAPI.subjectToken.types}
	 */
	public final @Nullable Set<TokenTypeURI> subjectToken_types;


	/**
	 * The accepted actor token types, {@code null} for all.
	 *
	 * <p>Property: {@code op.grantHandler.tokenExchange.webAPI.actorToken.types}
	 */
	public final @Nullable Set<TokenTypeURI> actorToken_types;


	/**
	 * The accepted requested token types, {@code null} for all.
	 *
	 * <p>Property: {@code op.grantHandler.tokenExchange.webAPI.requestedToken.types}
	 */
	public final @Nullable Set<TokenTypeURI> requestedToken_types;


	/**
	 * Flag that enables local subject token introspection.
	 *
	 * <p>Property: {@code op.grantHandler.tokenExchange.webAPI.subjectToken.accessTokenIntrospection.local.enable}
	 */
	public final boolean subjectToken_accessTokenIntrospection_local_enable;


	/**
	 * Set of zero or more remote subject token introspectors.
	 *
	 * <p>Property prefix: {@code op.grantHandler.tokenExchange.webAPI.subjectToken.accessTokenIntrospection.remote.}
	 */
	public final Map<String, RemoteAccessTokenIntrospectionConfiguration> subjectToken_accessTokenIntrospection_remote;


	/**
	 * Flag that determines if the access token in a subject token
	 * issuance request must pass introspection.
	 *
	 * <p>Property: {@code op.grantHandler.tokenExchange.webAPI.subjectToken.accessTokenIntrospection.mustPass}
	 */
	public final boolean subjectToken_accessTokenIntrospection_mustPass;


	/**
	 * Set of zero or more subject token verifiers.
	 *
	 * <p>Property prefix: {@code op.grantHandler.tokenExchange.webAPI.subjectToken.jwtVerification.}
	 */
	public final Map<String, JWTVerificationConfiguration> subjectToken_jwtVerification;


	/**
	 * Flag that determines if the access token in a subject token
	 * issuance request must pass signature verification.
	 *
	 * <p>Property: {@code op.grantHandler.tokenExchange.webAPI.subjectToken.jwtVerification.mustPass}
	 */
	public final boolean subjectToken_jwtVerification_mustPass;


	/**
	 * Creates a new token exchange grant handler configuration from
	 * the specified properties.
	 *
	 * @param props The configuration properties. Must not be
	 *              {@code null}.
	 */
	public TokenExchangeGrantHandlerConfiguration(final Properties props)
		throws ConfigurationException {
		
		// The base class supplies the enable flag, logPrefix and grantShortName that are read
		// below and in log().
		super(PREFIX, props, GRANT_SHORT_NAME, LOG_PREFIX);
		
		PropertyRetriever pr = new PropertyRetriever(props, true);
		
		// Every final field must be assigned on each path, so a disabled handler gets null type
		// sets (meaning any type), empty maps and false flags before the early return.
		if (! enable) {
			subjectToken_types = null;
			actorToken_types = null;
			requestedToken_types = null;
			subjectToken_accessTokenIntrospection_local_enable = false;
			subjectToken_accessTokenIntrospection_remote = Collections.emptyMap();
			subjectToken_accessTokenIntrospection_mustPass = false;
			subjectToken_jwtVerification = Collections.emptyMap();
			subjectToken_jwtVerification_mustPass = false;
			return;
		}
		
		try {
			// A missing property or a "*" value yields null, meaning any subject token type is
			// accepted.
			subjectToken_types = parseTokenTypes(pr, PREFIX + "subjectToken.types");
			
			// An explicit list that ends up with no URIs is refused rather than treated as
			// accepting nothing.
			if (subjectToken_types != null && subjectToken_types.isEmpty())
				throw new PropertyParseException("At least one op.grantHandler.tokenExchange.webAPI.subjectTokenTypes value must be configured", PREFIX + "subjectToken.types");
			
			
			subjectToken_accessTokenIntrospection_local_enable = pr.getOptBoolean(PREFIX + "subjectToken.accessTokenIntrospection.local.enable", false);
			
			
			String remoteIntroPrefix = PREFIX + "subjectToken.accessTokenIntrospection.remote.";
			// Introspector properties are looked up in a merged copy in which system properties
			// override same-named entries of props; the loop below treats each key of the result
			// as an introspector id.
			Map<String, Properties> remoteIntroProps = PropertyFilter.filterWithPrefixIntoMap(remoteIntroPrefix, mergeWithSystemProperties(props));
			Map<String, RemoteAccessTokenIntrospectionConfiguration> remoteIntroConfig = new HashMap<>();
			for (String id: remoteIntroProps.keySet()) {
				// The per-id names are turned back into full names, for example id "a" and name
				// "x" become remoteIntroPrefix + "a.x", which matches the prefix handed to parse
				// on the next line.
				Properties restored = restorePrefix(remoteIntroPrefix, id, remoteIntroProps.get(id));
				remoteIntroConfig.put(id, RemoteAccessTokenIntrospectionConfiguration.parse(remoteIntroPrefix + id + ".", restored));
			}
			// The map is wrapped as unmodifiable so the public field cannot be changed after
			// construction; its entry order follows the HashMap, not the configuration.
			subjectToken_accessTokenIntrospection_remote = Collections.unmodifiableMap(remoteIntroConfig);
			
			// When the property is absent, introspection must pass whenever any introspection is
			// set up. For example, local disabled with one remote id "a" gives true, while local
			// disabled with no remotes gives false.
			subjectToken_accessTokenIntrospection_mustPass = pr.getOptBoolean(PREFIX + "subjectToken.accessTokenIntrospection.mustPass", subjectToken_accessTokenIntrospection_local_enable || ! subjectToken_accessTokenIntrospection_remote.isEmpty());
			
			
			String jwtVerPrefix = PREFIX + "subjectToken.jwtVerification.";
			Map<String, Properties> jwtVerProps = PropertyFilter.filterWithPrefixIntoMap(jwtVerPrefix, mergeWithSystemProperties(props));
			Map<String, JWTVerificationConfiguration> jwtVerConfig = new HashMap<>();
			for (String id: jwtVerProps.keySet()) {
				Properties restored = restorePrefix(jwtVerPrefix, id, jwtVerProps.get(id));
				jwtVerConfig.put(id, JWTVerificationConfiguration.parse(jwtVerPrefix + id + ".", restored));
			}
			subjectToken_jwtVerification = Collections.unmodifiableMap(jwtVerConfig);
			
			// Likewise, when the property is absent, JWT verification must pass only if at least
			// one verifier id is configured.
			subjectToken_jwtVerification_mustPass = pr.getOptBoolean(PREFIX + "subjectToken.jwtVerification.mustPass", ! subjectToken_jwtVerification.isEmpty());
			
			
			// Actor token types have no emptiness check, so an explicit list that yields no URIs
			// is kept as an empty set.
			actorToken_types = parseTokenTypes(pr, PREFIX + "actorToken.types");
			
			
			requestedToken_types = parseTokenTypes(pr, PREFIX + "requestedToken.types");
			
			if (requestedToken_types != null && requestedToken_types.isEmpty())
				throw new PropertyParseException("At least one op.grantHandler.tokenExchange.webAPI.requestedTokenTypes value must be configured", PREFIX + "requestedToken.types");
			
		} catch (PropertyParseException e) {
			// Any property parse failure above becomes a ConfigurationException whose message ends
			// with the offending property key.
			throw new ConfigurationException(e.getMessage() + ": Property: " + e.getPropertyKey());
		}
	}


	/**
	 * Returns a new Properties holding props with the system properties copied over it, so a
	 * system property wins on a name clash. The props argument itself is left unchanged.
	 */
	private static Properties mergeWithSystemProperties(final Properties props) {
		Properties out = new Properties();
		out.putAll(props);
		out.putAll(System.getProperties());
		return out;
	}
	
	
	/**
	 * Builds a new Properties in which each name from props is prefixed with prefix, id and a dot;
	 * the values are copied as they are.
	 */
	private static Properties restorePrefix(final String prefix, final String id, final Properties props) {
		Properties out = new Properties();
		for (String name: props.stringPropertyNames()) {
			out.setProperty(prefix + id + "." + name, props.getProperty(name));
		}
		return out;
	}
	
	
	/**
	 * Returns null when the property is missing or equals "*", and otherwise an unmodifiable set
	 * of the listed token type URIs, in which duplicate values collapse to one entry.
	 */
	public static @Nullable Set<TokenTypeURI> parseTokenTypes(final PropertyRetriever pr, final String propertyName)
		throws PropertyParseException {
		
		if ("*".equals(pr.getOptString(propertyName, "*"))) {
			// all accepted
			return null;
		}
		
		// otherwise, list of values
		Set<TokenTypeURI> uris = new HashSet<>();
		
		for (String value: pr.getStringList(propertyName)) {
		
			try {
				uris.add(TokenTypeURI.parse(value));
			} catch (ParseException e) {
				// The first value that does not parse as a token type URI stops parsing, and the
				// exception carries both the property name and that value.
				throw new PropertyParseException(e.getMessage(), propertyName, value);
			}
		}
		
		return Collections.unmodifiableSet(uris);
	}
	
	
	@Override
	public void log() {

		// The base settings are logged first, so they appear even for a disabled handler.
		super.log();

		Logger log = LogManager.getLogger("MAIN");

		if (! enable) {
			return;
		}

		// A null set is logged as "any" to match its meaning in parseTokenTypes.
		log.info("[" + logPrefix + "0100] " + grantShortName + " grant handler: Accepted subject token types: {}", subjectToken_types == null ? "any" : subjectToken_types);

		log.info("[" + logPrefix + "0101] " + grantShortName + " grant handler: Local subject access token introspection: {}", subjectToken_accessTokenIntrospection_local_enable);

		log.info("[" + logPrefix + "0102] " + grantShortName + " grant handler: Remote subject access token introspection: {}", ! subjectToken_accessTokenIntrospection_remote.isEmpty());
		
		// One group of lines is logged per remote introspector id, in the map's iteration order.
		for (Map.Entry<String, RemoteAccessTokenIntrospectionConfiguration> en: subjectToken_accessTokenIntrospection_remote.entrySet()) {
			log.info("[" + logPrefix + "0103] " + grantShortName + " grant handler: Remote subject access token introspection: {}: Endpoint URL: {}", en.getKey(), en.getValue().endpoint);
			log.info("[" + logPrefix + "0104] " + grantShortName + " grant handler: Remote subject access token introspection: {}: Endpoint authentication : {}", en.getKey(), en.getValue().authMethod);
			log.info("[" + logPrefix + "0105] " + grantShortName + " grant handler: Remote subject access token introspection: {}: Client ID : {}", en.getKey(), en.getValue().clientID);
			// Only whether a client secret is set is logged, as "[hidden]" or null; the secret
			// value itself is not written.
			log.info("[" + logPrefix + "0106] " + grantShortName + " grant handler: Remote subject access token introspection: {}: Client secret : {}", en.getKey(), en.getValue().clientSecret != null ? "[hidden]" : null);
			log.info("[" + logPrefix + "0107] " + grantShortName + " grant handler: Remote subject access token introspection: {}: HTTP connect timeout: {} ms", en.getKey(), en.getValue().connectTimeout);
			log.info("[" + logPrefix + "0108] " + grantShortName + " grant handler: Remote subject access token introspection: {}: HTTP read timeout: {} ms", en.getKey(), en.getValue().readTimeout);
		}

		log.info("[" + logPrefix + "0115] " + grantShortName + " grant handler: Subject access token must pass introspection: {}", subjectToken_accessTokenIntrospection_mustPass);

		log.info("[" + logPrefix + "0109] " + grantShortName + " grant handler: Subject JWT verification: {}", ! subjectToken_jwtVerification.isEmpty());
		
		// One group of lines is logged per JWT verifier id, giving its JWK set URI and HTTP
		// timeouts.
		for (Map.Entry<String, JWTVerificationConfiguration> en: subjectToken_jwtVerification.entrySet()) {
			log.info("[" + logPrefix + "0110] " + grantShortName + " grant handler: Subject JWT verification: {}: JWK set URI: {}", en.getKey(), en.getValue().jwkSetURI);
			log.info("[" + logPrefix + "0111] " + grantShortName + " grant handler: Subject JWT verification: {}: HTTP connect timeout: {} ms", en.getKey(), en.getValue().connectTimeout);
			log.info("[" + logPrefix + "0112] " + grantShortName + " grant handler: Subject JWT verification: {}: HTTP read timeout: {} ms", en.getKey(), en.getValue().readTimeout);
		}

		log.info("[" + logPrefix + "0116] " + grantShortName + " grant handler: Subject token must pass JWT verification: {}", subjectToken_jwtVerification_mustPass);
		
		log.info("[" + logPrefix + "0113] " + grantShortName + " grant handler: Accepted actor token types: {}", actorToken_types == null ? "any" : actorToken_types);

		log.info("[" + logPrefix + "0114] " + grantShortName + " grant handler: Accepted requested token types: {}", requestedToken_types == null ? "any" : requestedToken_types);
	}
}
