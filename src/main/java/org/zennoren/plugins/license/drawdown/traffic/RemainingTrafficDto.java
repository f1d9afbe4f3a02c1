/*
 * Holds one reading of a contract's remaining traffic as a MongoDB record whose ObjectId is the
 * document key and whose other fields use snake_case names. New readings start from builder(), and
 * toBuilder() gives an editable copy of an existing one.
 */
package org.zennoren.plugins.license.drawdown.traffic;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.ZonedDateTime;

import javax.annotation.Nullable;

import org.mongojack.Id;
import org.mongojack.ObjectId;

/**
 * The traffic that remains of a contract at a point in time.
 */
public record RemainingTrafficDto(@Id @ObjectId @Nullable String id,
                                  @JsonProperty("contract_id") String contractId,
                                  @JsonProperty("date") ZonedDateTime date,
                                  @JsonProperty("remaining_traffic") long remainingTraffic,
                                  @JsonProperty("traffic_type") String trafficType) {
    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        // Copies every component, so a caller can change one field, such as the id, and keep all
        // the others as they were.
        return new Builder().id(id).contractId(contractId).date(date).remainingTraffic(remainingTraffic).trafficType(trafficType);
    }

    public static class Builder {
        private String id;
        private String contractId;
        private ZonedDateTime date;
        private long remainingTraffic;
        /**
         * A builder that is never given a traffic type produces "contract". remainingTraffic
         * defaults to 0 and the other fields to null.
         */
        private String trafficType = "contract";

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder contractId(String contractId) {
            this.contractId = contractId;
            return this;
        }

        public Builder date(ZonedDateTime date) {
            this.date = date;
            return this;
        }

        public Builder remainingTraffic(long remainingTraffic) {
            this.remainingTraffic = remainingTraffic;
            return this;
        }

        public Builder trafficType(String trafficType) {
            this.trafficType = trafficType;
            return this;
        }

        public RemainingTrafficDto build() {
            return new RemainingTrafficDto(id, contractId, date, remainingTraffic, trafficType);
        }
    }
}
