/*
 * Builds the session response for a Shiro session, adding the ID token stored under the "id-token"
 * attribute next to the expiry, the session ID and the user name.
 */
package org.zennoren.plugins.security.authservice.rest;

import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.inject.Inject;

import java.util.Date;

import org.apache.shiro.session.Session;
import org.graylog2.rest.models.system.sessions.responses.DefaultSessionResponseFactory;
import org.graylog2.rest.models.system.sessions.responses.SessionResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An extension to the standard session factory that includes the user's ID token as well
 */
public class OauthSessionResponseFactory extends DefaultSessionResponseFactory {

    private static final Logger log = LoggerFactory.getLogger(OauthSessionResponseFactory.class);

    @Inject
    public OauthSessionResponseFactory(ObjectMapper objectMapper) {
        super(objectMapper);
    }

    @Override
    public SessionResponse forSession(Session session) {
        final Date validUntil = getValidUntil(session);
        final String id = session.getId().toString();
        final String username = String.valueOf(session.getAttribute("username"));
        final Object idTk = session.getAttribute("id-token");
        // An absent token stays a real null, whereas String.valueOf on the line above turns an
        // absent user name into the text "null".
        final String idToken = null == idTk ? null : String.valueOf(idTk);
        return OauthSessionResponse.create(validUntil, id, username, idToken);
    }
}
