/*
 * Handles the token exchange grant by checking the subject token and then forwarding the grant to
 * a configured remote web API, whose JSON reply becomes the authorization. init must run before
 * processGrant: when the handler is enabled it builds the JWT verifier and the remote
 * introspection client, and when disabled it leaves both null. processGrant tries up to three
 * checks of the subject token in order: local access token introspection, remote introspection,
 * then JWT verification. A later check runs only if the earlier ones gave no introspection result,
 * and any outcome is passed on in the request to the remote API.
 */
package com.nimbusds.openid.connect.provider.spi.grants.handlers.web.tokenexchange;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.proc.BadJOSEException;
import com.nimbusds.oauth2.sdk.GeneralException;
import com.nimbusds.oauth2.sdk.GrantType;
import com.nimbusds.oauth2.sdk.OAuth2Error;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.token.TokenTypeURI;
import com.nimbusds.oauth2.sdk.tokenexchange.TokenExchangeGrant;
import com.nimbusds.openid.connect.provider.spi.InitContext;
import com.nimbusds.openid.connect.provider.spi.InvocationContext;
import com.nimbusds.openid.connect.provider.spi.grants.TokenExchangeAuthorization;
import com.nimbusds.openid.connect.provider.spi.grants.TokenExchangeGrantHandler;
import com.nimbusds.openid.connect.provider.spi.grants.TokenIntrospection;
import com.nimbusds.openid.connect.provider.spi.grants.TokenIssueHelpers;
import com.nimbusds.openid.connect.provider.spi.grants.TokenRequestParameters;
import com.nimbusds.openid.connect.provider.spi.grants.handlers.web.BaseGrantDelegator;
import com.nimbusds.openid.connect.provider.spi.grants.handlers.web.Utils;
import com.nimbusds.openid.connect.provider.spi.tokens.AccessTokenAuthorization;
import com.nimbusds.openid.connect.provider.spi.tokens.introspection.DefaultTokenIntrospectionResponseComposer;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientMetadata;

import java.text.ParseException;
import java.util.Properties;

import net.minidev.json.JSONObject;

/**
 * A Web/HTTP API delegator for a remote (external) token exchange
 * {@link TokenExchangeGrantHandler grant handler}.
 */
public class TokenExchangeGrantDelegator
	extends BaseGrantDelegator
	implements TokenExchangeGrantHandler {
	
	
	/**
	 * The default grant handler configuration file.
	 */
	public static final String CONFIG_FILE_PATH = "/WEB-INF/tokenExchangeGrantHandlerWebAPI.properties";
	
	
	/**
	 * Remote access token introspection client (optional).
	 */
	private RemoteAccessTokenIntrospectionClient introspectionClient;
	
	
	/**
	 * JWT verifier (optional).
	 */
	private JWTVerifier jwtVerifier;
	
	
	/**
	 * Creates a new remote (external) token exchange grant handler.
	 */
	public TokenExchangeGrantDelegator() {
		// Hands the default configuration file location to the base delegator.
		super(CONFIG_FILE_PATH);
	}


	@Override
	public TokenExchangeGrantHandlerConfiguration loadConfiguration(final Properties props) {
		
		// getConfiguration casts the base config field to this type, so this method and that cast
		// must keep returning the same configuration class.
		return new TokenExchangeGrantHandlerConfiguration(props);
	}


	@Override
	public void init(final InitContext initContext)
		throws Exception {
		
		super.init(initContext);
		
		// When disabled, jwtVerifier and introspectionClient stay null; processGrant calls
		// ensureEnabled before it touches either of them.
		if (! getConfiguration().enable) {
			return;
		}
		
		// Both helpers are always built when the handler is enabled; their isConfigured results
		// decide later whether each one is used.
		jwtVerifier = new JWTVerifier(getConfiguration().subjectToken_jwtVerification);
		
		introspectionClient = new RemoteAccessTokenIntrospectionClient(getConfiguration().subjectToken_accessTokenIntrospection_remote);
	}
	
	
	@Override
	public TokenExchangeGrantHandlerConfiguration getConfiguration() {
		return (TokenExchangeGrantHandlerConfiguration) config;
	}
	
	
	@Override
	public GrantType getGrantType() {
		return GrantType.TOKEN_EXCHANGE;
	}
	
	
	protected void ensureAcceptedTokenTypes(final TokenExchangeGrant grant)
		throws GeneralException {
		
		// A null type set means any value is accepted. For example, with subjectToken_types set to
		// only the JWT type, a request whose subject type is the access token URI fails with
		// invalid_request.
		if (getConfiguration().subjectToken_types != null &&
			! getConfiguration().subjectToken_types.contains(grant.getSubjectTokenType())) {
			throw new GeneralException(OAuth2Error.INVALID_REQUEST.setDescription("subject_token_type value not accepted"));
		}
		
		// Actor and requested token types are optional in the grant, so they are checked only when
		// present.
		if (grant.getActorTokenType() != null && getConfiguration().actorToken_types != null &&
			! getConfiguration().actorToken_types.contains(grant.getActorTokenType())) {
			throw new GeneralException(OAuth2Error.INVALID_REQUEST.setDescription("actor_token_type value not accepted"));
		}
		
		if (grant.getRequestedTokenType() != null && getConfiguration().requestedToken_types != null &&
			! getConfiguration().requestedToken_types.contains(grant.getRequestedTokenType())) {
			throw new GeneralException(OAuth2Error.INVALID_REQUEST.setDescription("requested_token_type value not accepted"));
		}
	}
	
	
	/**
	 * Only the access token type URI counts here, so only that type is tried against local or
	 * remote introspection.
	 */
	static boolean infersAccessToken(final TokenTypeURI tokenTypeURI) {
		return TokenTypeURI.ACCESS_TOKEN.equals(tokenTypeURI);
	}
	
	
	/**
	 * The access token and ID token types are also tried as JWTs, so an access token that
	 * introspection did not validate can still pass JWT verification.
	 */
	static boolean infersJWT(final TokenTypeURI tokenTypeURI) {
		return TokenTypeURI.JWT.equals(tokenTypeURI) ||
			TokenTypeURI.ACCESS_TOKEN.equals(tokenTypeURI) ||
			TokenTypeURI.ID_TOKEN.equals(tokenTypeURI);
	}
	
	
	@Override
	public TokenExchangeAuthorization processGrant(final TokenExchangeGrant grant,
						       final TokenRequestParameters tokenRequestParams,
						       final ClientID clientID,
						       final boolean confidentialClient,
						       final OIDCClientMetadata clientMetadata,
						       final TokenIntrospection tokenIntrospection,
						       final TokenIssueHelpers tokenIssueHelpers,
						       final InvocationContext invocationCtx)
		throws GeneralException {
		
		ensureEnabled();
		
		ensureAcceptedTokenTypes(grant);
		
		// Try to validate subject token
		
		AccessTokenIntrospection subjectTokenIntrospection = null;
		
		if (getConfiguration().subjectToken_accessTokenIntrospection_local_enable &&
			infersAccessToken(grant.getSubjectTokenType())) {
			
			// Locally issued access token
			AccessTokenAuthorization tokenAuthz = tokenIntrospection.getAccessTokenAuthorization();
			if (tokenAuthz != null) {
				
				// Valid local access token
				subjectTokenIntrospection = new AccessTokenIntrospection(null, new DefaultTokenIntrospectionResponseComposer().compose(tokenAuthz, null));
				
				tokenEndpointLog.debug("[{}0205] {} grant handler: Validated subject_token as local access token",
					config.logPrefix, config.grantShortName);
			} else {
				tokenEndpointLog.debug("[{}0204] {} grant handler: subject_token not a valid local access token",
					config.logPrefix, config.grantShortName);
			}
		}
		
		// Remote introspection runs only if local introspection was off or failed.
		if (subjectTokenIntrospection == null &&
			infersAccessToken(grant.getSubjectTokenType()) && introspectionClient.isConfigured()) {
			
			// Try remote (3rd party) introspection
			try {
				subjectTokenIntrospection = introspectionClient.introspect(grant.getSubjectToken());
				
				tokenEndpointLog.debug("[{}0207] {} grant handler: Validated subject_token as 3rd party access token",
					config.logPrefix, config.grantShortName);
				
			} catch (GeneralException e) {
				
				// A GeneralException means the token was not accepted remotely; it is only logged,
				// and processing falls through to the next checks.
				tokenEndpointLog.debug("[{}0203] {} grant handler: subject_token not a valid 3rd party access token: {}",
					config.logPrefix, config.grantShortName, e.getMessage());
				
			} catch (ClientException e) {
				
				tokenEndpointLog.error("[{}0206] {} grant handler: subject_token remote introspection error: {}",
					config.logPrefix, config.grantShortName, e.getMessage());
				
				// A ClientException means the remote call itself failed, so the client gets
				// server_error and not invalid_request.
				throw new GeneralException(OAuth2Error.SERVER_ERROR);
			}
		}
		
		// This check does not look at the token type. With mustPass set, any subject token without
		// an introspection result is rejected here, including one typed as a JWT, and the JWT step
		// below is never reached for it.
		if (subjectTokenIntrospection == null &&
			getConfiguration().subjectToken_accessTokenIntrospection_mustPass) {
			throw new GeneralException(OAuth2Error.INVALID_REQUEST.setDescription("Invalid subject_token"));
		}
		
		JWTVerification subjectJWTVerification = null;
		
		// JWT verification is tried only when no introspection result exists.
		if (subjectTokenIntrospection == null &&
			infersJWT(grant.getSubjectTokenType()) && jwtVerifier.isConfigured()) {
			try {
				subjectJWTVerification = jwtVerifier.verify(grant.getSubjectToken());
				
				tokenEndpointLog.debug("[{}0208] {} grant handler: Validated subject_token as JWT",
					config.logPrefix, config.grantShortName);
				
			} catch (ParseException | BadJOSEException e) {
				tokenEndpointLog.debug("[{}0201] {} grant handler: Invalid subject_token JWT: {}",
					config.logPrefix, config.grantShortName, e.getMessage());
				
				// An unparsable or unverifiable JWT is rejected only under mustPass; otherwise the
				// request continues with both results null.
				if (getConfiguration().subjectToken_jwtVerification_mustPass) {
					throw new GeneralException(OAuth2Error.INVALID_REQUEST.setDescription("Invalid subject_token"));
				}
			
			} catch (JOSEException e) {
				tokenEndpointLog.error("[{}0202] {} grant handler: subject_token JWT verification error: {}",
					config.logPrefix, config.grantShortName, e.getMessage());
				
				// JOSEException is a verifier processing error and is reported as server_error.
				throw new GeneralException(OAuth2Error.SERVER_ERROR);
			}
		}
		
		// The request carries whichever subject token result was found, or neither, along with the
		// filtered custom token request parameters and the configured subset of client metadata.
		TokenExchangeGrantHandlerRequest request = new TokenExchangeGrantHandlerRequest(
			invocationCtx.getIssuer(),
			getConfiguration().url,
			getConfiguration().apiAccessToken,
			grant,
			keepAllowedCustomParams(tokenRequestParams),
			subjectTokenIntrospection,
			subjectJWTVerification,
			clientID, confidentialClient,
			Utils.extractSelectedParameters(clientMetadata, getConfiguration().clientMetadata)
		);
		
		JSONObject result = send(request);
		
		// Any failure to parse the remote reply is logged with its stack trace and returned to the
		// client as server_error.
		try {
			return TokenExchangeAuthorization.parse(result);
			
		} catch (Exception e) {
			
			tokenEndpointLog.error("[{}0200] {} grant handler: Invalid response: {}",
				config.logPrefix, config.grantShortName, e.getMessage(), e);
			
			throw new GeneralException(OAuth2Error.SERVER_ERROR);
		}
	}
}
