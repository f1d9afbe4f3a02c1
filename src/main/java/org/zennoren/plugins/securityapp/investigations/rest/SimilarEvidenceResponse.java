/*
 * Response body pairing each similar event and each similar logged message with the set of field
 * names it matched on.
 */
package org.zennoren.plugins.securityapp.investigations.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Set;

import org.zennoren.events.event.EventDto;
import org.zennoren.plugins.securityapp.investigations.model.EvidenceLog;

/**
 * The events and messages of an investigation that share field values with a given message or event.
 */
public record SimilarEvidenceResponse(@JsonProperty("events") List<SimilarEvent> events,
                                      @JsonProperty("messages") List<SimilarMessage> messages) {
    /**
     * Plain factory with the same argument order as the canonical constructor.
     */
    public static SimilarEvidenceResponse create(List<SimilarEvent> events, List<SimilarMessage> messages) {
        return new SimilarEvidenceResponse(events, messages);
    }

    public record SimilarEvent(@JsonProperty("event") EventDto event, @JsonProperty("matching_fields") Set<String> matchingFields) {
    }

    /**
     * The message is given as its EvidenceLog, the same type that investigation details list as
     * log evidence.
     */
    public record SimilarMessage(@JsonProperty("log") EvidenceLog log, @JsonProperty("matching_fields") Set<String> matchingFields) {
    }
}
