/*
 * Carries a security event to REST clients, with a flag for whether it belongs to a detection
 * chain and the investigations that hold it; the Jackson annotations give the JSON keys in
 * snake_case.
 */
package org.zennoren.plugins.securityapp.events.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Set;

import javax.annotation.Nullable;

import org.zennoren.plugins.securityapp.events.model.SecurityEvent;
import org.zennoren.plugins.securityapp.investigations.rest.InvestigationListItem;

/**
 * A security event with whether it is part of a detection chain and the open investigations holding it.
 */
public record SecurityEventResponse(@JsonProperty("security_event") SecurityEvent securityEvent,
                                    @JsonProperty("part_of_detection_chain") boolean partOfDetectionChain,
                                    @JsonProperty("investigations") @Nullable Set<InvestigationListItem> investigations) {
    public static SecurityEventResponse create(SecurityEvent securityEvent, boolean partOfDetectionChain, Set<InvestigationListItem> investigations) {
        return new SecurityEventResponse(securityEvent, partOfDetectionChain, investigations);
    }
}
