// Stand-in for the maker's ClientID.
package com.nimbusds.oauth2.sdk.id;

public final class ClientID extends Identifier {

	public ClientID(final String value) {
		super(value);
	}
}
