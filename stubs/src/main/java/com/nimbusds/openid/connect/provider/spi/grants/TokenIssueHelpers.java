// Stand-in for the host's token issue helpers.
package com.nimbusds.openid.connect.provider.spi.grants;

public interface TokenIssueHelpers {
}
