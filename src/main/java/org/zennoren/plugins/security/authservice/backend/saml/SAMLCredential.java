package org.zennoren.plugins.security.authservice.backend.saml;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The service provider's private key and certificate, as PEM.
 */
public record SAMLCredential(@JsonProperty("private_key") String privateKey, @JsonProperty("certificate") String certificate) {
}
