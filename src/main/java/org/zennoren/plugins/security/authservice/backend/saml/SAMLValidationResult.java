package org.zennoren.plugins.security.authservice.backend.saml;

import javax.annotation.Nullable;

/**
 * Whether a SAML message passed validation, and why not.
 */
public record SAMLValidationResult(boolean isValid, @Nullable String message) {
    public static SAMLValidationResult valid() {
        return new SAMLValidationResult(true, null);
    }

    public static SAMLValidationResult invalid(String message) {
        return new SAMLValidationResult(false, message);
    }
}
