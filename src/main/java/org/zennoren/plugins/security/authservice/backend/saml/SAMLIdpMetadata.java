package org.zennoren.plugins.security.authservice.backend.saml;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import javax.annotation.Nullable;

/**
 * What an IdP's metadata says: its entity id, its sign-in and logout URLs per binding, and its signing certificates
 * (PEM).
 */
public record SAMLIdpMetadata(@JsonProperty("entity_id") String entityId,
                              @JsonProperty("sso_redirect_binding_url") @Nullable String ssoRedirectBindingUrl,
                              @JsonProperty("sso_post_binding_url") @Nullable String ssoPostBindingUrl,
                              @JsonProperty("slo_redirect_binding_url") @Nullable String sloRedirectBindingUrl,
                              @JsonProperty("slo_post_binding_url") @Nullable String sloPostBindingUrl,
                              @JsonProperty("certificates") List<String> certificates) {
}
