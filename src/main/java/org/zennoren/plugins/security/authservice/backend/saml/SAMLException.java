package org.zennoren.plugins.security.authservice.backend.saml;

/**
 * A SAML message could not be read, built or used.
 */
public class SAMLException extends RuntimeException {
    public SAMLException(String message) {
        super(message);
    }

    public SAMLException(String message, Throwable cause) {
        super(message, cause);
    }
}
