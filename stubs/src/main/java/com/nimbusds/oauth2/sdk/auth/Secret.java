// Stand-in for the maker's client secret.
package com.nimbusds.oauth2.sdk.auth;

import com.nimbusds.oauth2.sdk.id.Identifier;

public final class Secret extends Identifier {

	public Secret(final String value) {
		super(value);
	}
}
