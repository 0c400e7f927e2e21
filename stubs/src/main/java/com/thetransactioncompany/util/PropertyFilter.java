// Stand-in for the maker's property filter.
package com.thetransactioncompany.util;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class PropertyFilter {

	public static Map<String, Properties> filterWithPrefixIntoMap(final String prefix, final Properties props) {
		Map<String, Properties> out = new HashMap<>();
		for (String key: props.stringPropertyNames()) {
			int dot = key.indexOf('.', prefix.length());
			if (key.startsWith(prefix) && dot > prefix.length()) {
				out.computeIfAbsent(key.substring(prefix.length(), dot), id -> new Properties())
					.setProperty(key.substring(dot + 1), props.getProperty(key));
			}
		}
		return out;
	}
}
