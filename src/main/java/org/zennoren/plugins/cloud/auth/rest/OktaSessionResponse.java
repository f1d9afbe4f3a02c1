package org.zennoren.plugins.cloud.auth.rest;

import java.util.Date;

import org.graylog2.rest.models.system.sessions.responses.SessionResponse;

/**
 * The session answer of an Okta sign-in: the default session fields plus the session's ID token.
 */
public record OktaSessionResponse(Date validUntil, String sessionId, String username, String idToken) implements SessionResponse {
    public static OktaSessionResponse create(Date validUntil, String sessionId, String username, String idToken) {
        return new OktaSessionResponse(validUntil, sessionId, username, idToken);
    }
}
