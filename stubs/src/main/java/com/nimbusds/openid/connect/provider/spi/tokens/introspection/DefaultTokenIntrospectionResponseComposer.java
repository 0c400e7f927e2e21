// Stand-in for the host's RFC 7662 introspection response composer.
package com.nimbusds.openid.connect.provider.spi.tokens.introspection;

import com.nimbusds.oauth2.sdk.TokenIntrospectionSuccessResponse;
import com.nimbusds.openid.connect.provider.spi.InvocationContext;
import com.nimbusds.openid.connect.provider.spi.tokens.AccessTokenAuthorization;

import net.minidev.json.JSONObject;

import org.checkerframework.checker.nullness.qual.Nullable;

public class DefaultTokenIntrospectionResponseComposer {

	public TokenIntrospectionSuccessResponse compose(final AccessTokenAuthorization authz, final @Nullable InvocationContext invocationCtx) {
		// This writes only these four members, fewer than the real composer writes.
		JSONObject o = new JSONObject();
		o.put("active", true);
		o.put("sub", authz.subject());
		o.put("client_id", authz.clientID().getValue());
		o.put("scope", String.join(" ", authz.scope()));
		return new TokenIntrospectionSuccessResponse(o);
	}
}
