// Stand-in for the maker's standard OAuth 2.0 errors.
package com.nimbusds.oauth2.sdk;

/**
 * Only four of the standard errors are defined here, unlike the SDK class, which has many more.
 */
public final class OAuth2Error {

	public static final ErrorObject INVALID_REQUEST = new ErrorObject("invalid_request", "Invalid request", 400);

	public static final ErrorObject INVALID_GRANT = new ErrorObject("invalid_grant", "Invalid grant", 400);

	public static final ErrorObject UNSUPPORTED_GRANT_TYPE = new ErrorObject("unsupported_grant_type", "Unsupported grant type", 400);

	public static final ErrorObject SERVER_ERROR = new ErrorObject("server_error", "Unexpected server error", 500);
}
