/*
 * Turns a page of SecurityEvent records into a page of SecurityEventSummary rows, each with a flag
 * telling whether its event belongs to a detection chain. All events on the page are sent to
 * ThreatChainService in one batched lookup, and the answers are then joined back onto each row by
 * event id. The pagination figures are copied from the input page.
 */
package org.zennoren.plugins.securityapp.events.rest;

import jakarta.inject.Inject;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.zennoren.events.event.EventDto;
import org.zennoren.plugins.securityapp.events.model.SecurityEvent;
import org.zennoren.plugins.securityapp.threatcampaign.ThreatChainService;
import org.graylog2.database.PaginatedList;

public class ThreatChainResponseService {
    private final ThreatChainService threatChainService;

    @Inject
    public ThreatChainResponseService(ThreatChainService threatChainService) {
        this.threatChainService = threatChainService;
    }

    /**
     * Copies the event's fields into a summary and adds the chain flag as the last field.
     */
    private SecurityEventSummary create(SecurityEvent securityEvent, Boolean partOfDetectionChain) {
        return new SecurityEventSummary(securityEvent.id(), securityEvent.eventId(), securityEvent.event(),
                securityEvent.status(), securityEvent.openedAt(), securityEvent.closedAt(), securityEvent.updatedAt(),
                securityEvent.owner(), securityEvent.notes(), securityEvent.recordedMetrics(),
                partOfDetectionChain);
    }

    public PaginatedList<SecurityEventSummary> createPaginated(PaginatedList<SecurityEvent> paginatedList) {
        // Collecting into a Set drops duplicate events, so the batched lookup never sees the same
        // event twice.
        final Set<EventDto> pageEvents = paginatedList.delegate().stream()
                .map(SecurityEvent::event)
                .collect(Collectors.toSet());
        // The map is keyed by event id, which is the key read when the rows are built below.
        final Map<String, Boolean> eventsWithThreatChains = threatChainService.getEventsWithThreatChains(pageEvents);
        final List<SecurityEventSummary> summaryList = paginatedList.delegate().stream()
                .map(e -> create(e, eventsWithThreatChains.getOrDefault(e.event().id(), false)))
                .collect(Collectors.toList());
        // The total, page and per-page values are copied unchanged; a missing grand total becomes
        // 0.
        return new PaginatedList<>(summaryList, paginatedList.pagination().total(), paginatedList.pagination().page(),
                paginatedList.pagination().perPage(), paginatedList.grandTotal().orElse(0L));
    }

    /**
     * Single-event version of the check, for callers that hold one event rather than a page.
     */
    public boolean partOfDetectionChain(EventDto event) {
        return threatChainService.eventPartOfDetectionChain(event);
    }
}
