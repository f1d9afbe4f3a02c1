/*
 * Checks that the session response factory from the shared test injector copies a Shiro session's
 * id, "username" and "id-token" attributes into an Okta session response, and derives its expiry
 * from the session's timing.
 */
package org.zennoren.plugins.cloud.auth.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.apache.shiro.session.mgt.SimpleSession;
import org.graylog2.rest.models.system.sessions.responses.SessionResponse;
import org.junit.jupiter.api.Test;
import org.zennoren.plugins.TestServer;

class OktaSessionResponseFactoryTest {
    @Test
    void addsTheSessionsIdToken() {
        final OktaSessionResponseFactory factory = TestServer.injector().getInstance(OktaSessionResponseFactory.class);
        final SimpleSession session = new SimpleSession();
        session.setId("session-1");
        session.setTimeout(60_000);
        session.setAttribute("username", "alice");
        session.setAttribute("id-token", "token-1");

        final OktaSessionResponse response = (OktaSessionResponse) factory.forSession(session);
        assertEquals("session-1", response.sessionId());
        assertEquals("alice", response.username());
        assertEquals("token-1", response.idToken());
        // The expiry is the last access time plus the timeout, so an access at T gives T + 60000
        // ms with the one-minute timeout set above.
        assertEquals(session.getLastAccessTime().getTime() + 60_000, response.validUntil().getTime());

        session.removeAttribute("id-token");
        final SessionResponse withoutToken = factory.forSession(session);
        // Once the attribute is removed, the token comes back as the text "null" rather than as a
        // null reference.
        assertEquals("null", ((OktaSessionResponse) withoutToken).idToken());
    }
}
