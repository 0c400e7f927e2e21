package com.nimbusds.openid.connect.provider.spi.grants.handlers.web;

import com.nimbusds.openid.connect.sdk.rp.OIDCClientMetadata;

import java.util.List;

import net.minidev.json.JSONObject;

/**
 * Web API grant handler utilities.
 */
public final class Utils {


	/**
	 * Extracts the selected top-level fields of the client metadata.
	 *
	 * @param clientMetadata The client metadata.
	 * @param names          The names of the fields to extract.
	 *
	 * @return The selected fields, as a JSON object.
	 */
	public static JSONObject extractSelectedParameters(final OIDCClientMetadata clientMetadata, final List<String> names) {

		JSONObject selected = new JSONObject(clientMetadata.toJSONObject());
		selected.keySet().retainAll(names);
		return selected;
	}
}
