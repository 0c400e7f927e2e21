// Stand-in for the host's token request parameters.
package com.nimbusds.openid.connect.provider.spi.grants;

import java.util.List;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.Nullable;

public record TokenRequestParameters(@Nullable List<String> scope, Map<String, List<String>> customParameters) {
}
