// Stand-in for the maker's Audience.
package com.nimbusds.oauth2.sdk.id;

import java.util.List;
import java.util.stream.Collectors;

public final class Audience extends Identifier {

	public Audience(final String value) {
		super(value);
	}

	public static List<Audience> create(final List<String> values) {
		return values.stream().map(Audience::new).collect(Collectors.toList());
	}

	public static List<String> toStringList(final List<Audience> audience) {
		return audience.stream().map(Identifier::getValue).collect(Collectors.toList());
	}
}
