/*
 * Exercises the token exchange grant delegator end to end. Each test writes a settings file into a
 * temporary web application directory, loads the handler through Host, and sends token requests.
 * The web API, introspection endpoint and JWK set the settings point at are all at base, the one
 * Servers instance started for the whole class. Assertions check both the returned authorization
 * and servers.lastRequest, the request the web API last got, so each check relies on the call just
 * before it.
 */
package com.nimbusds.openid.connect.provider.spi.grants.handlers.web.tokenexchange;

import com.nimbusds.common.config.ConfigurationException;
import com.nimbusds.oauth2.sdk.GeneralException;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.TokenIntrospectionSuccessResponse;
import com.nimbusds.oauth2.sdk.http.HTTPRequest;
import com.nimbusds.oauth2.sdk.id.Audience;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.oauth2.sdk.token.BearerAccessToken;
import com.nimbusds.oauth2.sdk.token.TokenTypeURI;
import com.nimbusds.oauth2.sdk.token.TypelessToken;
import com.nimbusds.oauth2.sdk.tokenexchange.TokenExchangeGrant;
import com.nimbusds.oauth2.sdk.util.JSONObjectUtils;
import com.nimbusds.openid.connect.provider.spi.grants.TokenExchangeAuthorization;
import com.nimbusds.openid.connect.provider.spi.grants.TokenRequestParameters;

import java.io.StringReader;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import net.minidev.json.JSONObject;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

import stubs.Host;
import stubs.Servers;

import static com.nimbusds.openid.connect.provider.spi.grants.handlers.web.tokenexchange.TokenExchangeGrantHandlerConfiguration.PREFIX;
import static org.junit.jupiter.api.Assertions.*;

class TokenExchangeGrantDelegatorTest {

	static final String AT = "urn:ietf:params:oauth:token-type:access_token", JWT = "urn:ietf:params:oauth:token-type:jwt";

	/**
	 * Configures one remote introspector with ID r at the stub's /introspect, using
	 * client_secret_basic with the same client ID and secret that start() loads into props.
	 */
	static final String REMOTE = "P.subjectToken.accessTokenIntrospection.remote.r.endpoint=U/introspect\n"
		+ "P.subjectToken.accessTokenIntrospection.remote.r.authMethod=client_secret_basic\n"
		+ "P.subjectToken.accessTokenIntrospection.remote.r.clientID=te\n"
		+ "P.subjectToken.accessTokenIntrospection.remote.r.clientSecret=s3cr3t\n";

	static final Properties props = new Properties();

	static Servers servers;

	static String base;

	@TempDir
	static Path dir;

	@BeforeAll
	static void start() throws Exception {
		// Port 0 lets the system choose a free port, read back into base below; apiAccessToken
		// matches the P.apiAccessToken written by handler(), and remoteIntrospection expects
		// remote-token to resolve to subject bob.
		props.load(new StringReader("port=0\napiAccessToken=t0k3n\nclientID=te\nclientSecret=s3cr3t\ntoken.remote-token=bob"));
		servers = new Servers(props);
		base = "http://localhost:" + servers.server.getAddress().getPort();
	}

	@AfterAll
	static void stop() {
		servers.server.stop(0);
	}

	/** Loads the handler as the host does, over a settings file with P for the prefix and U for the servers. */
	static TokenExchangeGrantDelegator handler(final String settings) throws Exception {
		// Every call rewrites the same file in the shared static directory, so each handler sees
		// only the settings passed to it.
		Files.createDirectories(dir.resolve("WEB-INF"));
		Files.writeString(dir.resolve("WEB-INF/tokenExchangeGrantHandlerWebAPI.properties"),
			("P.enable=true\nP.url=U/web-api\nP.apiAccessToken=t0k3n\n" + settings).replace("P.", PREFIX).replace("U/", base + "/"));
		return Host.load(dir.toString());
	}

	/** Makes a token request as the host does, with the given form parameters (JSON, single quotes). */
	static TokenExchangeAuthorization request(final TokenExchangeGrantDelegator handler, final String params) throws Exception {
		// Single quotes are swapped for double quotes before JSON parsing; local-token is
		// registered as a local token for alice with scope read and client c1.
		return Host.request(handler, JSONObjectUtils.parse(("{'issuer':'https://op','client_id':'c1','confidential':true,"
			+ "'client_metadata':{'client_name':'C','logo_uri':'https://c/logo'},"
			+ "'local_tokens':{'local-token':{'sub':'alice','scope':'read','client_id':'c1'}},'params':{" + params + "}}").replace('\'', '"')));
	}

	static String subject(final String token, final String type) {
		return "'subject_token':'" + token + "','subject_token_type':'" + type + "'";
	}

	/**
	 * Returns just the OAuth 2.0 error code, e.g. "invalid_request", of the GeneralException the
	 * call must throw.
	 */
	static String error(final Executable call) {
		return assertThrows(GeneralException.class, call).getErrorObject().code();
	}

	@Test
	void settingsFromFileAndSystemProperties() throws Exception {
		// System properties win over the file: the file sets customParams=resource but x, y is
		// expected, and the JWK set URI is read from system properties alone.
		System.setProperty(PREFIX + "customParams", "x, y");
		System.setProperty(PREFIX + "subjectToken.jwtVerification.j.jwkSetURI", base + "/jwks.json");
		try {
			TokenExchangeGrantHandlerConfiguration config = handler("P.customParams=resource\nP.subjectToken.types=*\n").getConfiguration();
			assertEquals(base + "/web-api", config.url.toString());
			assertEquals(List.of("x", "y"), config.customParams);
			assertEquals(base + "/jwks.json", config.subjectToken_jwtVerification.get("j").jwkSetURI.toString());
			assertTrue(config.subjectToken_jwtVerification_mustPass);
			// A subject token types value of * is stored as null.
			assertNull(config.subjectToken_types);
		} finally {
			// Cleared in finally so the overrides can't leak into later tests that load a handler.
			System.clearProperty(PREFIX + "customParams");
			System.clearProperty(PREFIX + "subjectToken.jwtVerification.j.jwkSetURI");
		}
	}

	@Test
	void badSettingsRefused() {
		// A non-integer timeout fails loading, and the message names the full prefixed property
		// key.
		assertTrue(assertThrows(ConfigurationException.class, () -> handler(REMOTE + "P.subjectToken.accessTokenIntrospection.remote.r.readTimeout=soon\n"))
			.getMessage().endsWith("Property: " + PREFIX + "subjectToken.accessTokenIntrospection.remote.r.readTimeout"));
		// An empty requested token type list is also refused at load time.
		assertThrows(ConfigurationException.class, () -> handler("P.requestedToken.types=\n"));
	}

	@Test
	void tokenTypesNotAccepted() throws Exception {
		TokenExchangeGrantDelegator handler = handler("P.subjectToken.types=" + AT + "\nP.actorToken.types=" + AT + "\nP.requestedToken.types=" + AT + "\n");
		// Each of the subject, actor and requested token types is checked against its own list;
		// JWT is in none of them, so each request fails with invalid_request.
		assertEquals("invalid_request", error(() -> request(handler, subject("local-token", JWT))));
		assertEquals("invalid_request", error(() -> request(handler, subject("local-token", AT) + ",'actor_token':'a','actor_token_type':'" + JWT + "'")));
		assertEquals("invalid_request", error(() -> request(handler, subject("local-token", AT) + ",'requested_token_type':'" + JWT + "'")));
	}

	@Test
	void localIntrospection() throws Exception {
		TokenExchangeAuthorization authz = request(handler("P.subjectToken.accessTokenIntrospection.local.enable=true\n"), subject("local-token", AT));
		assertEquals(new TokenExchangeAuthorization("alice", List.of("read"), null), authz);
		// Local introspection leaves the introspector ID null, unlike a remote one.
		assertNull(servers.lastRequest.getAccessTokenIntrospection().getID());
		assertEquals("c1", servers.lastRequest.getAccessTokenIntrospection().getResponse().toJSONObject().get("client_id"));
	}

	@Test
	void remoteIntrospection() throws Exception {
		TokenExchangeGrantDelegator handler = handler(REMOTE);
		assertEquals("bob", request(handler, subject("remote-token", AT)).subject());
		assertEquals("r", servers.lastRequest.getAccessTokenIntrospection().getID());
		// A token the remote introspector doesn't know ends in invalid_request.
		assertEquals("invalid_request", error(() -> request(handler, subject("unknown", AT))));
		// Moving the introspector to port 1 on localhost is expected to make the remote call fail,
		// which surfaces as server_error rather than a grant error.
		TokenExchangeGrantDelegator unreachable = handler(REMOTE.replace("U/", "http://localhost:1/"));
		assertEquals("server_error", error(() -> request(unreachable, subject("remote-token", AT))));
	}

	@Test
	void jwtVerification() throws Exception {
		TokenExchangeGrantDelegator handler = handler("P.subjectToken.jwtVerification.j.jwkSetURI=U/jwks.json\n");
		assertEquals("carol", request(handler, subject(servers.jwt("carol"), JWT)).subject());
		assertEquals("carol", servers.lastRequest.getSubjectTokenVerification().getClaims().get("sub"));
		// A JWT issued by a second stub server must be refused by a handler configured with the
		// first server's JWK set.
		Servers other = new Servers(props);
		try {
			assertEquals("invalid_request", error(() -> request(handler, subject(other.jwt("carol"), JWT))));
		} finally {
			other.server.stop(0);
		}
	}

	@Test
	void webAPIDelegation() throws Exception {
		// Local introspection is enabled but need not pass, so an unknown subject token can still
		// reach the web API.
		String local = "P.subjectToken.accessTokenIntrospection.local.enable=true\nP.subjectToken.accessTokenIntrospection.mustPass=false\n";
		TokenExchangeGrantDelegator handler = handler(local + "P.clientMetadata=client_name\nP.customParams=resource\n");
		// Only resource is an allowed custom parameter, so other is dropped; only client_name is
		// selected, so logo_uri is dropped from the client metadata.
		TokenExchangeAuthorization authz = request(handler, subject("local-token", AT) + ",'scope':'write','audience':['a1','a2'],'resource':'r1','other':'o',"
			+ "'actor_token':'act','actor_token_type':'" + JWT + "','requested_token_type':'" + JWT + "'");
		assertEquals(new TokenExchangeAuthorization("alice", List.of("write"), List.of("a1", "a2")), authz);
		JSONObject sent = servers.lastRequest.toJSONObject();
		// The introspection result is removed before comparison, so the test only requires that it
		// was sent.
		assertNotNull(sent.remove("subject_token_introspection"));
		assertEquals(JSONObjectUtils.parse(("{'iss':'https://op','client_id':'c1','confidential':true,'client_metadata':{'client_name':'C'},'scope':['write'],"
			+ "'custom_params':{'resource':['r1']},'subject_token':'local-token','subject_token_type':'" + AT + "','audience':['a1','a2'],"
			+ "'actor_token':'act','actor_token_type':'" + JWT + "','requested_token_type':'" + JWT + "'}").replace('\'', '"')), sent);
		// With mustPass false the unknown token yields invalid_grant, not the invalid_request seen
		// when introspection must pass.
		assertEquals("invalid_grant", error(() -> request(handler, subject("unknown", AT))));
		// Pointing the web API URL at the JWK set makes it return content that isn't a valid web
		// API response, expected as server_error.
		TokenExchangeGrantDelegator invalidResponse = handler(local + "P.url=U/jwks.json\n");
		assertEquals("server_error", error(() -> request(invalidResponse, subject("local-token", AT))));
	}

	@Test
	void disabledHandlerRefuses() throws Exception {
		// A disabled handler refuses every request with unsupported_grant_type before looking at
		// the tokens.
		assertEquals("unsupported_grant_type", error(() -> request(handler("P.enable=false\n"), subject("local-token", AT))));
	}

	@Test
	void webAPIParsesRequest() throws Exception {
		// Builds a request with every optional field set, so the round trip below covers all JSON
		// members.
		TokenExchangeGrantHandlerRequest request = new TokenExchangeGrantHandlerRequest(new Issuer("https://op"), new URL(base), new BearerAccessToken("t"),
			new TokenExchangeGrant(new TypelessToken("s"), TokenTypeURI.ACCESS_TOKEN, new TypelessToken("a"), TokenTypeURI.JWT, TokenTypeURI.ID_TOKEN, Audience.create(List.of("x"))),
			new TokenRequestParameters(List.of("read"), Map.of("p", List.of("v"))),
			new AccessTokenIntrospection("r", TokenIntrospectionSuccessResponse.parse(JSONObjectUtils.parse("{\"active\":true,\"sub\":\"s\"}"))),
			new JWTVerification("j", new JSONObject(Map.of("sub", "s"))), new ClientID("c"), false, new JSONObject(Map.of("client_name", "C")));
		HTTPRequest httpRequest = new HTTPRequest(HTTPRequest.Method.POST, request.getURL());
		// Mirrors how BaseGrantDelegator.send builds the HTTP request: bearer authorization header
		// and the JSON object as body.
		httpRequest.setAuthorization(request.getAccessToken().toAuthorizationHeader());
		httpRequest.setQuery(request.toJSONObject().toJSONString());
		TokenExchangeGrantHandlerRequest parsed = TokenExchangeGrantHandlerRequest.parse(httpRequest);
		assertEquals(request.toJSONObject(), parsed.toJSONObject());
		assertEquals(request.getAccessToken(), parsed.getAccessToken());
		JSONObject noFlag = request.toJSONObject();
		// Without confidential, parsing must fail, so for this request type the flag is required,
		// unlike in BaseHandlerRequest.parse.
		noFlag.remove("confidential");
		httpRequest.setQuery(noFlag.toJSONString());
		assertThrows(ParseException.class, () -> TokenExchangeGrantHandlerRequest.parse(httpRequest));
	}
}
