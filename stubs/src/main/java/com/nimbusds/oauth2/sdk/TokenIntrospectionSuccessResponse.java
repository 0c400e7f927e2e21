// Stand-in for the maker's RFC 7662 token introspection response.
package com.nimbusds.oauth2.sdk;

import com.nimbusds.oauth2.sdk.util.JSONObjectUtils;

import net.minidev.json.JSONObject;

public record TokenIntrospectionSuccessResponse(JSONObject toJSONObject) {

	public static TokenIntrospectionSuccessResponse parse(final JSONObject o)
		throws ParseException {
		JSONObjectUtils.getBoolean(o, "active");
		return new TokenIntrospectionSuccessResponse(o);
	}

	public boolean isActive() {
		return (Boolean) toJSONObject.get("active");
	}
}
