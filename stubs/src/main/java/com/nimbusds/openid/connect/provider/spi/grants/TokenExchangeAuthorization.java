// Stand-in for the host's token exchange authorisation.
package com.nimbusds.openid.connect.provider.spi.grants;

import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.util.JSONObjectUtils;

import java.util.List;

import net.minidev.json.JSONObject;

import org.checkerframework.checker.nullness.qual.Nullable;

public record TokenExchangeAuthorization(String subject, @Nullable List<String> scope, @Nullable List<String> audience) {

	public static TokenExchangeAuthorization parse(final JSONObject o)
		throws ParseException {
		return new TokenExchangeAuthorization(JSONObjectUtils.getString(o, "sub"),
			JSONObjectUtils.getStringList(o, "scope", null), JSONObjectUtils.getStringList(o, "audience", null));
	}

	public JSONObject toJSONObject() {
		JSONObject o = new JSONObject();
		o.put("sub", subject);
		if (scope != null) {
			o.put("scope", scope);
		}
		if (audience != null) {
			o.put("audience", audience);
		}
		return o;
	}
}
