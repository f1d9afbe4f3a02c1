/*
 * Immutable Mongo record of one customization, whose string id is stored as an ObjectId and whose
 * fields use the JSON names id, type and data. Changes go through toBuilder, which copies all
 * three fields into a Builder; build then makes a new record.
 */
package org.zennoren.plugins.customization.storage;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

import javax.annotation.Nullable;

import org.mongojack.Id;
import org.mongojack.ObjectId;

/**
 * One stored customization: its kind and its data.
 */
public record CustomizationDataRecord(@Id @ObjectId @Nullable @JsonProperty("id") String id,
                                      @JsonProperty("type") String type,
                                      @JsonProperty("data") Map<String, Object> data) {
    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        return new Builder().id(id).type(type).data(data);
    }

    public static class Builder {
        private String id;
        private String type;
        /**
         * A builder that is never given data yields an empty immutable map rather than null.
         */
        private Map<String, Object> data = Map.of();

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder type(String type) {
            this.type = type;
            return this;
        }

        public Builder data(Map<String, Object> data) {
            this.data = data;
            return this;
        }

        public CustomizationDataRecord build() {
            return new CustomizationDataRecord(id, type, data);
        }
    }
}
