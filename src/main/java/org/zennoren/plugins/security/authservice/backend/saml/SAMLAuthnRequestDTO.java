/*
 * Keeps one sent AuthnRequest as a stored document: which backend sent it, its request id and when
 * it was made. The id is the document's _id, stored as an ObjectId, and it stays null until the
 * store gives it a value.
 */
package org.zennoren.plugins.security.authservice.backend.saml;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.ZonedDateTime;

import javax.annotation.Nullable;

import org.mongojack.Id;
import org.mongojack.ObjectId;

/**
 * An AuthnRequest that this server sent, kept until its response comes.
 */
public record SAMLAuthnRequestDTO(@Id @ObjectId @Nullable String id,
                                  @JsonProperty("auth_backend_id") String authBackendId,
                                  @JsonProperty("request_id") String requestId,
                                  @JsonProperty("created_at") ZonedDateTime createdAt) {
    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private String authBackendId;
        private String requestId;
        private ZonedDateTime createdAt;

        public Builder authBackendId(String authBackendId) {
            this.authBackendId = authBackendId;
            return this;
        }

        public Builder requestId(String requestId) {
            this.requestId = requestId;
            return this;
        }

        public Builder createdAt(ZonedDateTime createdAt) {
            this.createdAt = createdAt;
            return this;
        }

        /**
         * build always passes a null id. Any field that was not set stays null, and build does not
         * check for this.
         */
        public SAMLAuthnRequestDTO build() {
            return new SAMLAuthnRequestDTO(null, authBackendId, requestId, createdAt);
        }
    }
}
