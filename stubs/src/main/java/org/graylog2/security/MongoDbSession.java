// Host stand-in: a stored Shiro session, with its attributes as the Java values they were set to.
package org.graylog2.security;

import java.util.Map;
import java.util.Optional;

import org.apache.shiro.session.mgt.SimpleSession;

public class MongoDbSession {
    public static final String USER_ID_ATTRIBUTE = "user_id";

    private final SimpleSession session;

    MongoDbSession(SimpleSession session) {
        this.session = session;
    }

    public String getSessionId() {
        return String.valueOf(session.getId());
    }

    public Map<Object, Object> getAttributes() {
        return session.getAttributes() == null ? Map.of() : session.getAttributes();
    }

    public Optional<String> getUserIdAttribute() {
        return Optional.ofNullable(getAttributes().get(USER_ID_ATTRIBUTE)).map(String::valueOf);
    }
}
