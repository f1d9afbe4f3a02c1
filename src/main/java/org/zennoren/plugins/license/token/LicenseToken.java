/*
 * Carries the registered claims of a license token with joda dates and answers whether the token
 * has expired. Tokens are put together field by field through the builder.
 */
package org.zennoren.plugins.license.token;

import org.joda.time.DateTime;

/**
 * The registered claims of a license token.
 */
public record LicenseToken(String id, String issuer, String subject, String audience, DateTime issueDate,
                           DateTime expirationDate, DateTime notBeforeDate) {
    public boolean isExpired() {
        // A token with no expiration date never counts as expired. The comparison is strict, so
        // expiry only counts once that instant has passed.
        return expirationDate != null && expirationDate.isBeforeNow();
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Each field starts null, so leaving a field unset gives a token with that claim null.
     * audience is a single string, so several audiences must already be joined into one.
     */
    public static class Builder {
        private String id;
        private String issuer;
        private String subject;
        private String audience;
        private DateTime issueDate;
        private DateTime expirationDate;
        private DateTime notBeforeDate;

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder issuer(String issuer) {
            this.issuer = issuer;
            return this;
        }

        public Builder subject(String subject) {
            this.subject = subject;
            return this;
        }

        public Builder audience(String audience) {
            this.audience = audience;
            return this;
        }

        public Builder issueDate(DateTime issueDate) {
            this.issueDate = issueDate;
            return this;
        }

        public Builder expirationDate(DateTime expirationDate) {
            this.expirationDate = expirationDate;
            return this;
        }

        public Builder notBeforeDate(DateTime notBeforeDate) {
            this.notBeforeDate = notBeforeDate;
            return this;
        }

        public LicenseToken build() {
            return new LicenseToken(id, issuer, subject, audience, issueDate, expirationDate, notBeforeDate);
        }
    }
}
