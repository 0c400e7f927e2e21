// Stand-in for the maker's property retriever.
package com.thetransactioncompany.util;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

public class PropertyRetriever {

	private final Properties props;

	private final boolean enableSysPropOverride;

	public PropertyRetriever(final Properties props, final boolean enableSysPropOverride) {
		this.props = props;
		this.enableSysPropOverride = enableSysPropOverride;
	}

	public String getOptString(final String key, final String def) {
		String value = enableSysPropOverride ? System.getProperty(key) : null;
		value = value != null ? value : props.getProperty(key);
		return value != null ? value.trim() : def;
	}

	public String getString(final String key)
		throws PropertyParseException {
		String value = getOptString(key, null);
		if (value == null) {
			throw new PropertyParseException("Missing property", key);
		}
		return value;
	}

	public boolean getOptBoolean(final String key, final boolean def)
		throws PropertyParseException {
		String value = getOptString(key, String.valueOf(def));
		if (! value.equalsIgnoreCase("true") && ! value.equalsIgnoreCase("false")) {
			throw new PropertyParseException("Invalid boolean", key, value);
		}
		return Boolean.parseBoolean(value);
	}

	public int getOptInt(final String key, final int def)
		throws PropertyParseException {
		String value = getOptString(key, String.valueOf(def));
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			throw new PropertyParseException("Invalid integer", key, value);
		}
	}

	public URL getURL(final String key)
		throws PropertyParseException {
		String value = getString(key);
		try {
			return new URL(value);
		} catch (MalformedURLException e) {
			throw new PropertyParseException("Invalid URL", key, value);
		}
	}

	public List<String> getStringList(final String key)
		throws PropertyParseException {
		return split(getString(key));
	}

	public List<String> getOptStringList(final String key, final List<String> def) {
		String value = getOptString(key, null);
		return value != null ? split(value) : def;
	}

	private static List<String> split(final String value) {
		return value.isEmpty() ? List.of() : Arrays.asList(value.split("[\\s,]+"));
	}
}
