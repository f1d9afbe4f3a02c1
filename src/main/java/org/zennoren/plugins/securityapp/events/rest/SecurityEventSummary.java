package org.zennoren.plugins.securityapp.events.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Set;

import javax.annotation.Nullable;

import org.joda.time.DateTime;
import org.zennoren.events.event.EventDto;
import org.zennoren.plugins.securityapp.events.model.SecurityEvent;

/**
 * A security event as lists show it, with whether it is part of a detection chain.
 */
public record SecurityEventSummary(@JsonProperty("id") @Nullable String id,
                                   @JsonProperty("event_id") String eventId,
                                   @JsonProperty("event") EventDto event,
                                   @JsonProperty("status") SecurityEvent.Status status,
                                   @JsonProperty("opened_at") @Nullable DateTime openedAt,
                                   @JsonProperty("closed_at") @Nullable DateTime closedAt,
                                   @JsonProperty("updated_at") @Nullable DateTime updatedAt,
                                   @JsonProperty("owner") @Nullable String owner,
                                   @JsonProperty("notes") @Nullable String notes,
                                   @JsonProperty("recorded_metrics") Set<String> recordedMetrics,
                                   @JsonProperty("part_of_detection_chain") Boolean partOfDetectionChain) {
}
