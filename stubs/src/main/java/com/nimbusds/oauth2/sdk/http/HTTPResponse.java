// Stand-in for the maker's HTTP response.
package com.nimbusds.oauth2.sdk.http;

import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.util.JSONObjectUtils;

import net.minidev.json.JSONObject;

public record HTTPResponse(int getStatusCode, String getContent) {

	public JSONObject getContentAsJSONObject()
		throws ParseException {
		// This skips the SDK's JSON content-type check.
		return JSONObjectUtils.parse(getContent);
	}
}
