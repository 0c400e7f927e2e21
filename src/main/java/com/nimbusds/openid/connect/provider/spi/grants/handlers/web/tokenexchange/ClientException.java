package com.nimbusds.openid.connect.provider.spi.grants.handlers.web.tokenexchange;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Client exception, thrown when a remote endpoint couldn't be used.
 */
public class ClientException extends Exception {


	/**
	 * Creates a new client exception.
	 *
	 * @param message The message.
	 * @param cause   The cause, {@code null} if none.
	 */
	public ClientException(final String message, final @Nullable Throwable cause) {

		super(message, cause);
	}
}
