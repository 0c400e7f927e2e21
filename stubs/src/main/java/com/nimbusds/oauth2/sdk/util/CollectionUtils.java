// Stand-in for the maker's collection utilities.
package com.nimbusds.oauth2.sdk.util;

import java.util.Collection;

public final class CollectionUtils {

	public static boolean isNotEmpty(final Collection<?> collection) {
		return collection != null && ! collection.isEmpty();
	}
}
