// Stand-in for the host's local introspection of the subject token.
package com.nimbusds.openid.connect.provider.spi.grants;

import com.nimbusds.openid.connect.provider.spi.tokens.AccessTokenAuthorization;

import org.checkerframework.checker.nullness.qual.Nullable;

public interface TokenIntrospection {

	@Nullable AccessTokenAuthorization getAccessTokenAuthorization();
}
