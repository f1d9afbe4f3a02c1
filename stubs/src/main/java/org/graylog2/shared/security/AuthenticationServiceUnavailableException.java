// Host stand-in: the authentication service cannot be reached.
package org.graylog2.shared.security;

public class AuthenticationServiceUnavailableException extends RuntimeException {
    public AuthenticationServiceUnavailableException(String message) {
        super(message);
    }
}
