// Stand-in for the host's plug-in initialisation context.
package com.nimbusds.openid.connect.provider.spi;

import java.io.InputStream;

public interface InitContext {

	InputStream getResourceAsStream(final String path);
}
