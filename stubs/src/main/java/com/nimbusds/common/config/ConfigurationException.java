// Stand-in for the maker's configuration exception.
package com.nimbusds.common.config;

public class ConfigurationException extends RuntimeException {

	public ConfigurationException(final String message) {
		super(message);
	}
}
