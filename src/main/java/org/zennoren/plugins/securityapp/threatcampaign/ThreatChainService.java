package org.zennoren.plugins.securityapp.threatcampaign;

import java.util.Map;
import java.util.Set;

import org.zennoren.events.event.EventDto;

/**
 * Which events belong to a detection chain. Nothing in this build records a chain, so no event is in one.
 */
public class ThreatChainService {
    public Map<String, Boolean> getEventsWithThreatChains(Set<EventDto> events) {
        return Map.of();
    }

    public boolean eventPartOfDetectionChain(EventDto event) {
        return false;
    }
}
