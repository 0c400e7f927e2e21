// Stand-in servers that the plug-in calls: the token exchange web API, an RFC 7662 introspection endpoint and a JWK set with JWTs to try.
package stubs;

import com.nimbusds.oauth2.sdk.http.HTTPRequest;
import com.nimbusds.oauth2.sdk.id.Audience;
import com.nimbusds.openid.connect.provider.spi.grants.handlers.web.tokenexchange.TokenExchangeGrantHandlerRequest;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Base64;
import java.util.List;
import java.util.Properties;

import net.minidev.json.JSONObject;

import org.jose4j.jwk.JsonWebKey;
import org.jose4j.jwk.JsonWebKeySet;
import org.jose4j.jwk.RsaJsonWebKey;
import org.jose4j.jwk.RsaJwkGenerator;
import org.jose4j.jws.AlgorithmIdentifiers;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.jwt.JwtClaims;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Runs a local HTTP server on the configured port whose handler routes by path: /web-api parses a
 * token exchange request, records it in lastRequest, checks the bearer token against
 * apiAccessToken and answers with subject, scope and audience; /introspect checks Basic client
 * credentials and maps the token to a subject from the properties; /jwks.json and /jwt publish an
 * in-memory RSA key and sign ten-minute JWTs with it. Other paths give 404, and exceptions thrown
 * while handling give 400.
 */
public class Servers {

	public final HttpServer server;

	public volatile TokenExchangeGrantHandlerRequest lastRequest;

	private final Properties props;

	private final RsaJsonWebKey key = RsaJwkGenerator.generateJwk(2048);

	public Servers(final Properties props)
		throws Exception {
		this.props = props;
		key.setKeyId("stubs");
		server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(props.getProperty("port"))), 0);
		server.createContext("/", ex -> {
			String body = new String(ex.getRequestBody().readAllBytes(), UTF_8);
			try {
				switch (ex.getRequestURI().getPath()) {
					case "/web-api" -> webAPI(ex, body);
					case "/introspect" -> introspect(ex, body);
					case "/jwks.json" -> reply(ex, 200, new JsonWebKeySet(key).toJson(JsonWebKey.OutputControlLevel.PUBLIC_ONLY));
					case "/jwt" -> reply(ex, 200, jwt(ex.getRequestURI().getQuery().substring(4)));
					default -> reply(ex, 404, "");
				}
			} catch (Exception e) {
				reply(ex, 400, "");
			}
		});
		server.start();
	}

	public static void main(final String[] args)
		throws Exception {
		Properties props = new Properties();
		try (InputStream in = new FileInputStream(args[0])) {
			props.load(in);
		}
		System.out.println("Stand-in servers at http://localhost:" + new Servers(props).server.getAddress().getPort());
	}

	private static void reply(final HttpExchange ex, final int status, final String body)
		throws IOException {
		byte[] bytes = body.getBytes(UTF_8);
		ex.sendResponseHeaders(status, bytes.length > 0 ? bytes.length : -1);
		ex.getResponseBody().write(bytes);
		ex.close();
	}

	private void webAPI(final HttpExchange ex, final String body)
		throws Exception {
		HTTPRequest httpRequest = new HTTPRequest(HTTPRequest.Method.POST, new URL("http://localhost" + ex.getRequestURI()));
		httpRequest.setAuthorization(ex.getRequestHeaders().getFirst("Authorization"));
		httpRequest.setQuery(body);
		TokenExchangeGrantHandlerRequest request = TokenExchangeGrantHandlerRequest.parse(httpRequest);
		lastRequest = request;
		if (! request.getAccessToken().getValue().equals(props.getProperty("apiAccessToken"))) {
			reply(ex, 401, "");
			return;
		}
		JSONObject claims = request.getAccessTokenIntrospection() != null ? request.getAccessTokenIntrospection().getResponse().toJSONObject()
			: request.getSubjectTokenVerification() != null ? request.getSubjectTokenVerification().getClaims() : new JSONObject();
		if (claims.get("sub") == null) {
			reply(ex, 400, "{\"error\":\"invalid_grant\",\"error_description\":\"Subject token not validated\"}");
			return;
		}
		JSONObject authz = new JSONObject();
		authz.put("sub", claims.get("sub"));
		List<String> scope = request.getTokenRequestParameters().scope();
		authz.put("scope", scope != null ? scope : claims.get("scope") != null ? List.of(claims.getAsString("scope").split(" ")) : null);
		if (request.getGrant().getAudience() != null) {
			authz.put("audience", Audience.toStringList(request.getGrant().getAudience()));
		}
		reply(ex, 200, authz.toJSONString());
	}

	private void introspect(final HttpExchange ex, final String body)
		throws IOException {
		String credentials = URLEncoder.encode(props.getProperty("clientID"), UTF_8) + ":" + URLEncoder.encode(props.getProperty("clientSecret"), UTF_8);
		if (! ("Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(UTF_8))).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
			reply(ex, 401, "");
			return;
		}
		String sub = null;
		for (String param: body.split("&")) {
			if (param.startsWith("token=")) {
				sub = props.getProperty("token." + URLDecoder.decode(param.substring(6), UTF_8));
			}
		}
		reply(ex, 200, sub != null ? "{\"active\":true,\"sub\":\"" + sub + "\"}" : "{\"active\":false}");
	}

	public String jwt(final String sub)
		throws Exception {
		JwtClaims claims = new JwtClaims();
		claims.setSubject(sub);
		claims.setExpirationTimeMinutesInTheFuture(10);
		JsonWebSignature jws = new JsonWebSignature();
		jws.setPayload(claims.toJson());
		jws.setKey(key.getPrivateKey());
		jws.setKeyIdHeaderValue(key.getKeyId());
		jws.setAlgorithmHeaderValue(AlgorithmIdentifiers.RSA_USING_SHA256);
		return jws.getCompactSerialization();
	}
}
