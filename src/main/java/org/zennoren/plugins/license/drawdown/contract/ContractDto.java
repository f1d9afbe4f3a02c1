/*
 * Holds one drawdown contract as it is stored and serialized: id maps to the store's object id,
 * and each other component maps to a snake_case JSON field. The Builder starts licenseIds as an
 * empty list, so a contract built without any ids holds an empty list, not null. toBuilder copies
 * every component back into a builder so one field can be changed.
 */
package org.zennoren.plugins.license.drawdown.contract;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.ZonedDateTime;
import java.util.List;

import javax.annotation.Nullable;

import org.mongojack.Id;
import org.mongojack.ObjectId;

/**
 * A drawdown contract: the subject of its activation token, when it runs, and the licenses drawn
 * from it.
 */
public record ContractDto(@Id @ObjectId @Nullable String id,
                          @JsonProperty("token_subject") String tokenSubject,
                          @JsonProperty("start_date") ZonedDateTime startDate,
                          @JsonProperty("end_date") ZonedDateTime endDate,
                          @JsonProperty("license_ids") List<String> licenseIds) {
    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        // Passes along the same licenseIds list reference; it is not copied.
        return new Builder().id(id).tokenSubject(tokenSubject).startDate(startDate).endDate(endDate).licenseIds(licenseIds);
    }

    public static class Builder {
        /**
         * Stays null unless set, which the Nullable id component allows.
         */
        private String id;
        private String tokenSubject;
        private ZonedDateTime startDate;
        private ZonedDateTime endDate;
        /**
         * Defaults to an immutable empty list. Passing null through licenseIds replaces the
         * default with null.
         */
        private List<String> licenseIds = List.of();

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder tokenSubject(String tokenSubject) {
            this.tokenSubject = tokenSubject;
            return this;
        }

        public Builder startDate(ZonedDateTime startDate) {
            this.startDate = startDate;
            return this;
        }

        public Builder endDate(ZonedDateTime endDate) {
            this.endDate = endDate;
            return this;
        }

        public Builder licenseIds(List<String> licenseIds) {
            this.licenseIds = licenseIds;
            return this;
        }

        public ContractDto build() {
            // No component is checked, so a missing subject or date reaches the record as null.
            return new ContractDto(id, tokenSubject, startDate, endDate, licenseIds);
        }
    }
}
