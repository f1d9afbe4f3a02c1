// Host stand-in: builds the session answer of a sign-in from the Shiro session.
package org.graylog2.rest.models.system.sessions.responses;

import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.inject.Inject;

import java.util.Date;

import org.apache.shiro.session.Session;

public class DefaultSessionResponseFactory {
    protected final ObjectMapper objectMapper;

    @Inject
    public DefaultSessionResponseFactory(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    public SessionResponse forSession(Session session) {
        return new DefaultSessionResponse(getValidUntil(session), session.getId().toString(),
                String.valueOf(session.getAttribute("username")));
    }

    /** The session ends its timeout after it was last used. */
    protected Date getValidUntil(Session session) {
        return new Date(session.getLastAccessTime().getTime() + session.getTimeout());
    }

    public record DefaultSessionResponse(Date validUntil, String sessionId, String username) implements SessionResponse {
    }
}
