package org.zennoren.plugins.security.authservice.rest.saml;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Why a SAML sign-in failed, with the HTTP status it stands for.
 */
public record SAMLFailureCause(@JsonProperty("message") String message, @JsonProperty("code") int code) {
}
