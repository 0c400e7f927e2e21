// Stand-in for the maker's token base class.
package com.nimbusds.oauth2.sdk.token;

import com.nimbusds.oauth2.sdk.id.Identifier;

public abstract class Token extends Identifier {

	protected Token(final String value) {
		super(value);
	}
}
