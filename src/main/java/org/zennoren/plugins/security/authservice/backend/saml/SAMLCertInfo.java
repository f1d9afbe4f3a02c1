package org.zennoren.plugins.security.authservice.backend.saml;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;

/**
 * What a certificate says about itself.
 */
public record SAMLCertInfo(@JsonProperty("subject") String subject,
                           @JsonProperty("issuer") String issuer,
                           @JsonProperty("serial_number") String serialNumber,
                           @JsonProperty("not_before") Instant notBefore,
                           @JsonProperty("not_after") Instant notAfter) {
}
