// Host stand-in: the token the host signs search cluster requests with; this host has none, so clients use basic
// auth.
package org.graylog2.security.jwt;

import java.util.Optional;

public class IndexerJwtAuthToken {
    public Optional<String> headerValue() {
        return Optional.empty();
    }
}
