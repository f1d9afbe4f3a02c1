package org.zennoren.plugins.securityapp.anomaly.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * The anomaly results a search found, under "hits.hits", each with its source document.
 */
public record AnomalySearchResults(@JsonProperty("hits") @Nullable Hits hits) {
    public record Hits(@JsonProperty("hits") List<Hit> hits) {
    }

    public record Hit(@JsonProperty("_id") String id, @JsonProperty("_source") Map<String, Object> source) {
    }
}
