// Stand-in for the host server: loads the plug-in from a web application folder and makes one token request from a JSON file.
package stubs;

import com.nimbusds.oauth2.sdk.GeneralException;
import com.nimbusds.oauth2.sdk.id.Audience;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.oauth2.sdk.token.TokenTypeURI;
import com.nimbusds.oauth2.sdk.token.TypelessToken;
import com.nimbusds.oauth2.sdk.tokenexchange.TokenExchangeGrant;
import com.nimbusds.oauth2.sdk.util.JSONObjectUtils;
import com.nimbusds.openid.connect.provider.spi.grants.TokenExchangeAuthorization;
import com.nimbusds.openid.connect.provider.spi.grants.TokenIssueHelpers;
import com.nimbusds.openid.connect.provider.spi.grants.TokenRequestParameters;
import com.nimbusds.openid.connect.provider.spi.grants.handlers.web.tokenexchange.TokenExchangeGrantDelegator;
import com.nimbusds.openid.connect.provider.spi.tokens.AccessTokenAuthorization;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientMetadata;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minidev.json.JSONObject;

public class Host {

	public static void main(final String[] args)
		throws Exception {
		try {
			System.out.println(request(load(args[0]), JSONObjectUtils.parse(Files.readString(Path.of(args[1])))).toJSONObject());
		} catch (GeneralException e) {
			System.out.println(e.getErrorObject().code() + ": " + e.getErrorObject().description());
			System.exit(1);
		}
	}

	public static TokenExchangeGrantDelegator load(final String webappDir)
		throws Exception {
		TokenExchangeGrantDelegator handler = new TokenExchangeGrantDelegator();
		handler.init(path -> {
			try {
				return new FileInputStream(webappDir + path);
			} catch (FileNotFoundException e) {
				return null;
			}
		});
		return handler;
	}

	public static TokenExchangeAuthorization request(final TokenExchangeGrantDelegator handler, final JSONObject o)
		throws Exception {
		Map<String, List<String>> params = new HashMap<>();
		JSONObjectUtils.getJSONObject(o, "params").forEach((name, value) -> params.put(name, value instanceof String ? List.of((String) value) : (List<String>) value));
		TokenExchangeGrant grant = new TokenExchangeGrant(
			new TypelessToken(take(params, "subject_token")),
			TokenTypeURI.parse(take(params, "subject_token_type")),
			params.containsKey("actor_token") ? new TypelessToken(take(params, "actor_token")) : null,
			params.containsKey("actor_token_type") ? TokenTypeURI.parse(take(params, "actor_token_type")) : null,
			params.containsKey("requested_token_type") ? TokenTypeURI.parse(take(params, "requested_token_type")) : null,
			params.containsKey("audience") ? Audience.create(params.remove("audience")) : null);
		List<String> scope = params.containsKey("scope") ? List.of(take(params, "scope").split(" ")) : null;
		JSONObject local = (JSONObject) o.getOrDefault("local_tokens", new JSONObject());
		Issuer issuer = new Issuer(JSONObjectUtils.getString(o, "issuer"));
		return handler.processGrant(grant, new TokenRequestParameters(scope, params),
			new ClientID(JSONObjectUtils.getString(o, "client_id")), JSONObjectUtils.getBoolean(o, "confidential"),
			new OIDCClientMetadata(JSONObjectUtils.getJSONObject(o, "client_metadata")),
			() -> {
				// Stands in for the server's own token lookup: only subject token values listed
				// under local_tokens are recognised, and any other value yields null.
				JSONObject token = (JSONObject) local.get(grant.getSubjectToken().getValue());
				return token == null ? null : new AccessTokenAuthorization(token.getAsString("sub"),
					new ClientID(token.getAsString("client_id")), List.of(token.getAsString("scope").split(" ")));
			},
			new TokenIssueHelpers() { }, () -> issuer);
	}

	private static String take(final Map<String, List<String>> params, final String name) {
		List<String> values = params.remove(name);
		return values != null ? values.get(0) : null;
	}
}
