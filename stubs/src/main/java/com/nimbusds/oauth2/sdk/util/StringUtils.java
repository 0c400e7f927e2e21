// Stand-in for the maker's string utilities.
package com.nimbusds.oauth2.sdk.util;

public final class StringUtils {

	public static boolean isNotBlank(final String s) {
		return s != null && ! s.isBlank();
	}
}
