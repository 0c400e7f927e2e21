// Stand-in for the host's access token authorisation.
package com.nimbusds.openid.connect.provider.spi.tokens;

import com.nimbusds.oauth2.sdk.id.ClientID;

import java.util.List;

public record AccessTokenAuthorization(String subject, ClientID clientID, List<String> scope) {
}
