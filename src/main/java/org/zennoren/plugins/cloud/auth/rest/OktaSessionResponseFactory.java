/*
 * Builds the REST session response from a Shiro session: the validity time from getValidUntil, the
 * session id, and the username and id-token attributes, returned as an OktaSessionResponse.
 */
package org.zennoren.plugins.cloud.auth.rest;

import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.inject.Inject;

import java.util.Date;

import org.apache.shiro.session.Session;
import org.graylog2.rest.models.system.sessions.responses.DefaultSessionResponseFactory;
import org.graylog2.rest.models.system.sessions.responses.SessionResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OktaSessionResponseFactory extends DefaultSessionResponseFactory {

    private static final Logger log = LoggerFactory.getLogger(OktaSessionResponseFactory.class);

    @Inject
    public OktaSessionResponseFactory(ObjectMapper objectMapper) {
        super(objectMapper);
    }

    @Override
    public SessionResponse forSession(Session session) {
        final Date validUntil = getValidUntil(session);
        final String id = session.getId().toString();
        final String username = String.valueOf(session.getAttribute("username"));
        final Object idToken = session.getAttribute("id-token");
        // A missing id-token attribute only logs an error. The response is still created, with the
        // token converted to text by String.valueOf.
        if (idToken == null) {
            log.error("Unable to extract idToken from session. Make sure that the <{}> auth service backend was used.", "okta");
        }
        return OktaSessionResponse.create(validUntil, id, username, String.valueOf(idToken));
    }
}
