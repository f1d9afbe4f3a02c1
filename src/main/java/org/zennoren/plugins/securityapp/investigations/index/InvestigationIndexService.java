/*
 * Finds the log messages and events that investigations cite as evidence and copies their fields
 * into one index, writing a document for each pair of investigation and evidence item. Event
 * lookups go through the events search with the caller's subject, so only events that subject may
 * read come back. Log lookups read messages directly by id. The public index methods first turn
 * messages, or a single event, into field maps. The private index method then repeats those maps
 * for each investigation, tags each copy with that investigation's id, and sends all copies in one
 * bulk request.
 */
package org.zennoren.plugins.securityapp.investigations.index;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableList;

import jakarta.inject.Inject;
import jakarta.ws.rs.NotFoundException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.shiro.subject.Subject;
import org.graylog2.indexer.messages.IndexingError;
import org.graylog2.indexer.messages.IndexingResults;
import org.graylog2.indexer.messages.Messages;
import org.graylog2.indexer.results.ResultMessage;
import org.graylog2.plugin.indexer.searches.timeranges.RelativeRange;
import org.zennoren.events.event.Event;
import org.zennoren.events.event.EventDto;
import org.zennoren.events.search.EventsSearchFilter;
import org.zennoren.events.search.EventsSearchParameters;
import org.zennoren.events.search.EventsSearchResult;
import org.zennoren.events.search.EventsSearchService;
import org.zennoren.plugins.securityapp.investigations.model.Investigation;

import static org.graylog2.shared.utilities.StringUtils.f;

/**
 * Finds the messages and events that investigations hold as evidence, and copies them into the investigations index,
 * one document per investigation and message, under "investigation_id" with the message's own fields.
 */
public class InvestigationIndexService {
    /**
     * Every document this class writes goes to this one fixed index.
     */
    public static final String INDEX_NAME = "gl-security-investigations_0";

    private final Messages messages;
    private final EventsSearchService eventsSearchService;
    private final ObjectMapper objectMapper;

    @Inject
    public InvestigationIndexService(Messages messages, EventsSearchService eventsSearchService, ObjectMapper objectMapper) {
        this.messages = messages;
        this.eventsSearchService = eventsSearchService;
        this.objectMapper = objectMapper;
    }

    public ResultMessage getValidLog(String id, String index) {
        // A missing message becomes a JAX-RS NotFoundException, which the REST caller receives as
        // HTTP 404.
        return messages.get(id, index).orElseThrow(() -> new NotFoundException(f("Unable to find log [%s] in index [%s].", id, index)));
    }

    /** The events with these ids that the subject may read, as messages of their index. */
    public List<ResultMessage> getValidEvents(Set<String> ids, Subject subject) {
        // If the search finds an event that can't then be read by id from its index, the event is
        // dropped: Optional.stream() is empty in that case.
        return searchEvents(ids, subject).stream()
                .flatMap(event -> messages.get(event.event().id(), event.indexName()).stream())
                .toList();
    }

    public List<ResultMessage> getUniqueLogMessagesForIds(Set<String> ids) {
        // The LinkedHashMap keeps the first message for each id, in the order getAll returned
        // them. If getAll returns the same id twice, for example from two indices, the later copy
        // is skipped.
        final Map<String, ResultMessage> unique = new LinkedHashMap<>();
        messages.getAll(ids).forEach(message -> unique.putIfAbsent(message.getMessage().getId(), message));
        return new ArrayList<>(unique.values());
    }

    public List<EventDto> getUniqueEventsForIds(Set<String> ids, Subject subject) {
        final Map<String, EventDto> unique = new LinkedHashMap<>();
        // The same first-wins de-duplication by event id, and it keeps the search's newest-first
        // order.
        searchEvents(ids, subject).forEach(event -> unique.putIfAbsent(event.event().id(), event.event()));
        return new ArrayList<>(unique.values());
    }

    private List<EventsSearchResult.Event> searchEvents(Set<String> ids, Subject subject) {
        // Returns early on an empty id set, because the query would otherwise be an empty string
        // and perPage would be 0.
        if (ids.isEmpty()) {
            return List.of();
        }
        // Searches one page over all time, sized to the number of ids, with the ids joined into an
        // OR query. For example, ids a and b give id:"a" OR id:"b" with perPage 2.
        return eventsSearchService.search(EventsSearchParameters.builder()
                .page(1)
                .perPage(ids.size())
                .timerange(RelativeRange.allTime())
                .query(ids.stream().map(id -> "id:\"" + id + "\"").collect(Collectors.joining(" OR ")))
                .filter(EventsSearchFilter.empty())
                .sortBy("timestamp")
                .sortDirection(EventsSearchParameters.SortDirection.DESC)
                .build(), subject).events();
    }

    public IndexingResults indexEvents(Set<Investigation> investigations, Set<ResultMessage> events) {
        // Each message contributes only its field map, and index() takes the evidence id for the
        // document from that map's "_id" entry.
        return index(investigations, events.stream().map(event -> event.getMessage().getFields()).toList());
    }

    public IndexingResults indexLogs(Set<Investigation> investigations, Set<ResultMessage> logs) {
        return index(investigations, logs.stream().map(log -> log.getMessage().getFields()).toList());
    }

    @SuppressWarnings("unchecked")
    public IndexingResults indexEvent(Investigation investigation, Event event) {
        // Jackson converts the event DTO into a map, which is copied into a HashMap so it can be
        // changed. Its "id" entry is then renamed to "_id", because index() builds document ids
        // from the "_id" entry.
        final Map<String, Object> fields = new HashMap<>(objectMapper.convertValue(event.toDto(), Map.class));
        fields.put("_id", fields.remove("id"));
        return index(Set.of(investigation), List.of(fields));
    }

    private IndexingResults index(Collection<Investigation> investigations, List<Map<String, Object>> evidence) {
        final List<Map<String, Object>> documents = new ArrayList<>();
        for (Investigation investigation : investigations) {
            for (Map<String, Object> fields : evidence) {
                // Copying the fields for each investigation keeps that investigation's _id and
                // investigation_id out of the shared field map.
                final Map<String, Object> document = new HashMap<>(fields);
                // The document id joins the investigation id and the evidence id. For example,
                // investigation 65ab and evidence m1 give "65ab_m1", so the same message filed in
                // two investigations becomes two documents, and indexing the same pair again
                // reuses its id.
                document.put("_id", investigation.id() + "_" + fields.get("_id"));
                document.put("investigation_id", investigation.id());
                documents.add(document);
            }
        }
        // With nothing to write, for example no investigations or no evidence, an empty result is
        // returned and no bulk request is sent.
        return documents.isEmpty() ? new IndexingResults(ImmutableList.<IndexingError>of()) : messages.bulkIndex(INDEX_NAME, documents);
    }
}
