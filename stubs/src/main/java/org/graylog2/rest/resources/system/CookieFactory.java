// Host stand-in: the "authentication" cookie that carries a session id to the browser.
package org.graylog2.rest.resources.system;

import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.core.NewCookie;

import org.graylog2.rest.models.system.sessions.responses.SessionResponse;

public class CookieFactory {
    public static final String AUTHENTICATION_COOKIE = "authentication";

    /**
     * Ignores the request: path always "/", never secure; the host takes both from the request.
     */
    public NewCookie createAuthenticationCookie(SessionResponse session, ContainerRequestContext requestContext) {
        final long maxAge = Math.max(0, (session.validUntil().getTime() - System.currentTimeMillis()) / 1000);
        return new NewCookie.Builder(AUTHENTICATION_COOKIE).value(session.sessionId()).path("/").maxAge((int) maxAge)
                .httpOnly(true).build();
    }

    public NewCookie deleteAuthenticationCookie(ContainerRequestContext requestContext) {
        return new NewCookie.Builder(AUTHENTICATION_COOKIE).value("").path("/").maxAge(0).httpOnly(true).build();
    }
}
