// Stand-in for the maker's RFC 8693 token exchange grant.
package com.nimbusds.oauth2.sdk.tokenexchange;

import com.nimbusds.oauth2.sdk.id.Audience;
import com.nimbusds.oauth2.sdk.token.Token;
import com.nimbusds.oauth2.sdk.token.TokenTypeURI;

import java.util.List;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.Nullable;

public final class TokenExchangeGrant {

	private final Token subjectToken;

	private final TokenTypeURI subjectTokenType;

	private final @Nullable Token actorToken;

	private final @Nullable TokenTypeURI actorTokenType;

	private final @Nullable TokenTypeURI requestedTokenType;

	private final @Nullable List<Audience> audience;

	public TokenExchangeGrant(final Token subjectToken, final TokenTypeURI subjectTokenType,
				  final @Nullable Token actorToken, final @Nullable TokenTypeURI actorTokenType,
				  final @Nullable TokenTypeURI requestedTokenType, final @Nullable List<Audience> audience) {
		this.subjectToken = Objects.requireNonNull(subjectToken);
		this.subjectTokenType = Objects.requireNonNull(subjectTokenType);
		// An actor token without a type, or a type without a token, is accepted here, while the
		// SDK constructor throws IllegalArgumentException for either.
		this.actorToken = actorToken;
		this.actorTokenType = actorTokenType;
		this.requestedTokenType = requestedTokenType;
		this.audience = audience;
	}

	public Token getSubjectToken() {
		return subjectToken;
	}

	public TokenTypeURI getSubjectTokenType() {
		return subjectTokenType;
	}

	public @Nullable Token getActorToken() {
		return actorToken;
	}

	public @Nullable TokenTypeURI getActorTokenType() {
		return actorTokenType;
	}

	public @Nullable TokenTypeURI getRequestedTokenType() {
		return requestedTokenType;
	}

	public @Nullable List<Audience> getAudience() {
		return audience;
	}
}
