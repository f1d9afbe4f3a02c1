/*
 * Copies the parameters into one page that holds every result and runs the search as the given
 * subject. It drops events whose index is not in the given set, reads their tags from the fields,
 * and counts them into a map.
 */
package org.zennoren.plugins.securityapp.events;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.shiro.subject.Subject;
import org.zennoren.events.search.EventsSearchParameters;
import org.zennoren.events.search.EventsSearchResult;
import org.zennoren.events.search.EventsSearchService;

/**
 * Counts the Mitre ATT&CK tags ("attack." values of fields.sigma_rule_tag_N, without that prefix) of the indexed
 * events in the given indices that match the parameters; an event without such a tag counts as "Other".
 */
public class SecurityEventsTechniquesHistogramAdapter {
    /**
     * Stripped from each matching value before it is counted.
     */
    private static final String TAG_PREFIX = "attack.";

    private final EventsSearchService eventsSearchService;

    public SecurityEventsTechniquesHistogramAdapter(EventsSearchService eventsSearchService) {
        this.eventsSearchService = eventsSearchService;
    }

    public Map<String, Long> techniquesHistogram(Set<String> indices, Set<String> streams, String filter,
                                                 EventsSearchParameters parameters, Subject subject) {
        final Map<String, Long> counts = new HashMap<>();
        // The caller's paging is replaced, so all matches come back from one search.
        final EventsSearchParameters all = parameters.toBuilder().page(1).perPage(Integer.MAX_VALUE).build();
        for (EventsSearchResult.Event event : eventsSearchService.search(all, subject).events()) {
            // Index filtering happens in memory, after the search.
            if (!indices.contains(event.indexName())) {
                continue;
            }
            // The key must be exactly "sigma_rule_tag_" followed by digits. For example,
            // sigma_rule_tag_3 = "attack.t1059" gives "t1059", while a value without the prefix is
            // ignored.
            final List<String> tags = event.event().fields().entrySet().stream()
                    .filter(field -> field.getKey().matches("sigma_rule_tag_\\d+") && field.getValue().startsWith(TAG_PREFIX))
                    .map(field -> field.getValue().substring(TAG_PREFIX.length()))
                    .toList();
            (tags.isEmpty() ? List.of("Other") : tags).forEach(tag -> counts.merge(tag, 1L, Long::sum));
        }
        // A mutable HashMap with no key order.
        return counts;
    }
}
