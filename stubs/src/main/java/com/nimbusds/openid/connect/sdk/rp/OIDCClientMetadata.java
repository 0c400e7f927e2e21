// Stand-in for the maker's OpenID Connect client metadata.
package com.nimbusds.openid.connect.sdk.rp;

import net.minidev.json.JSONObject;

public record OIDCClientMetadata(JSONObject toJSONObject) {
}
