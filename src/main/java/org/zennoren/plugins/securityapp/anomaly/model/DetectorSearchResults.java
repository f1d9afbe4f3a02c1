/*
 * Holds a detector search answer in two nullable levels, so a reader must check hits and then
 * hits.hits before iterating. The Builder sets only the outer level.
 */
package org.zennoren.plugins.securityapp.anomaly.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import javax.annotation.Nullable;

/**
 * The detectors a search found, under "hits.hits"; built empty when the cluster has none.
 */
public record DetectorSearchResults(@JsonProperty("hits") @Nullable Hits hits) {
    public record Hits(@JsonProperty("hits") @Nullable List<SearchHit> hits) {
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private Hits hits;

        public Builder hits(Hits hits) {
            this.hits = hits;
            return this;
        }

        /**
         * With hits never set, the built results carry a null hits.
         */
        public DetectorSearchResults build() {
            return new DetectorSearchResults(hits);
        }
    }
}
