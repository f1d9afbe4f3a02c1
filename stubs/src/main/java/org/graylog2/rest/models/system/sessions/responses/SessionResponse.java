// Host stand-in: the answer to a sign-in, describing the new session.
package org.graylog2.rest.models.system.sessions.responses;

import java.util.Date;

public interface SessionResponse {
    Date validUntil();

    String sessionId();

    String username();
}
