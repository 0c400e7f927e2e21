// Stand-in for the maker's Issuer.
package com.nimbusds.oauth2.sdk.id;

public final class Issuer extends Identifier {

	public Issuer(final String value) {
		super(value);
	}
}
