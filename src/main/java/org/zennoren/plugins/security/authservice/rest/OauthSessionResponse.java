package org.zennoren.plugins.security.authservice.rest;

import java.util.Date;

import org.graylog2.rest.models.system.sessions.responses.SessionResponse;

/**
 * The session answer of an OAuth sign-in: the default session fields plus the session's ID token, if any.
 */
public record OauthSessionResponse(Date validUntil, String sessionId, String username, String idToken) implements SessionResponse {
    public static OauthSessionResponse create(Date validUntil, String sessionId, String username, String idToken) {
        return new OauthSessionResponse(validUntil, sessionId, username, idToken);
    }
}
