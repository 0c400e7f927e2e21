// Stand-in for the maker's identifier base class, shared by the value classes here.
package com.nimbusds.oauth2.sdk.id;

public class Identifier {

	private final String value;

	public Identifier(final String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	@Override
	public String toString() {
		return value;
	}

	@Override
	public boolean equals(final Object o) {
		return o != null && o.getClass() == getClass() && value.equals(((Identifier) o).value);
	}

	@Override
	public int hashCode() {
		return value.hashCode();
	}
}
