// Stand-in for the host's token exchange grant handler interface.
package com.nimbusds.openid.connect.provider.spi.grants;

import com.nimbusds.oauth2.sdk.GeneralException;
import com.nimbusds.oauth2.sdk.GrantType;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.tokenexchange.TokenExchangeGrant;
import com.nimbusds.openid.connect.provider.spi.InitContext;
import com.nimbusds.openid.connect.provider.spi.InvocationContext;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientMetadata;

public interface TokenExchangeGrantHandler {

	GrantType getGrantType();

	void init(final InitContext initContext)
		throws Exception;

	TokenExchangeAuthorization processGrant(final TokenExchangeGrant grant,
						final TokenRequestParameters tokenRequestParams,
						final ClientID clientID,
						final boolean confidentialClient,
						final OIDCClientMetadata clientMetadata,
						final TokenIntrospection tokenIntrospection,
						final TokenIssueHelpers tokenIssueHelpers,
						final InvocationContext invocationCtx)
		throws GeneralException;
}
