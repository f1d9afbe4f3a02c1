/*
 * Describes a saved license as a MongoDB record whose ObjectId is the document key, kept apart
 * from the license's own id. The raw token stays in license, and
 * JwtLicenseParser.parse(LicenseDto) parses it again from there. A builder sets the fields one at
 * a time.
 */
package org.zennoren.plugins.license.mongo;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nullable;

import org.joda.time.DateTime;
import org.mongojack.Id;
import org.mongojack.ObjectId;

/**
 * A stored license token. The license id is kept under "id", apart from the document's own _id;
 * the parsed fields are kept for querying and sorting.
 */
public record LicenseDto(@Id @ObjectId @Nullable String id,
                         @JsonProperty("id") String licenseId,
                         @JsonProperty("subject") String subject,
                         @JsonProperty("expiration_date") DateTime expirationDate,
                         @JsonProperty("issued_at") DateTime issuedAt,
                         @JsonProperty("license") String license,
                         @JsonProperty("contract_id") @Nullable String contractId) {
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Every field starts null, so any component that is never set reaches the record as null.
     */
    public static class Builder {
        private String id;
        private String licenseId;
        private String subject;
        private DateTime expirationDate;
        private DateTime issuedAt;
        private String license;
        private String contractId;

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder licenseId(String licenseId) {
            this.licenseId = licenseId;
            return this;
        }

        public Builder subject(String subject) {
            this.subject = subject;
            return this;
        }

        public Builder expirationDate(DateTime expirationDate) {
            this.expirationDate = expirationDate;
            return this;
        }

        public Builder issuedAt(DateTime issuedAt) {
            this.issuedAt = issuedAt;
            return this;
        }

        public Builder license(String license) {
            this.license = license;
            return this;
        }

        /**
         * contractId is the one field besides id marked nullable, and leaving it unset stores no
         * contract.
         */
        public Builder contractId(String contractId) {
            this.contractId = contractId;
            return this;
        }

        /**
         * build runs no checks, so the caller must set each field the record needs.
         */
        public LicenseDto build() {
            return new LicenseDto(id, licenseId, subject, expirationDate, issuedAt, license, contractId);
        }
    }
}
