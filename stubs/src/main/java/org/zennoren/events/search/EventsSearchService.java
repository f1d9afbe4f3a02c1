// Host stand-in: searches the events indices of the search cluster stand-in for the events a subject may read
// ("eventdefinitions:read:<definition id>"), matching the query, the filter and the time range, sorted and paged;
// and counts them per interval.
package org.zennoren.events.search;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mongodb.client.model.Filters;

import jakarta.inject.Inject;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.apache.shiro.subject.Subject;
import org.bson.Document;
import org.graylog2.standin.SearchCluster;
import org.zennoren.events.event.EventDto;
import org.zennoren.plugins.views.search.searchtypes.pivot.buckets.AutoInterval;
import org.zennoren.plugins.views.search.searchtypes.pivot.buckets.DateInterval;

public class EventsSearchService {
    private static final Map<String, Long> UNIT_MILLIS = Map.of("ms", 1L, "s", 1000L, "m", 60_000L, "h", 3_600_000L,
            "d", 86_400_000L, "w", 604_800_000L, "M", 2_592_000_000L);

    private final SearchCluster searchCluster;
    private final ObjectMapper objectMapper;

    @Inject
    public EventsSearchService(SearchCluster searchCluster, ObjectMapper objectMapper) {
        this.searchCluster = searchCluster;
        this.objectMapper = objectMapper;
    }

    public EventsSearchResult search(EventsSearchParameters parameters, Subject subject) {
        final Comparator<Map.Entry<String, Document>> order = Comparator.comparing(
                found -> (Comparable) SearchCluster.valueAt(found.getValue(), parameters.sortBy()), Comparator.nullsFirst(Comparator.naturalOrder()));
        final List<Map.Entry<String, Document>> matching = matching(parameters, subject)
                .sorted(parameters.sortDirection() == EventsSearchParameters.SortDirection.DESC ? order.reversed() : order)
                .toList();
        return new EventsSearchResult(matching.stream()
                .skip((long) parameters.perPage() * Math.max(0, parameters.page() - 1))
                .limit(parameters.perPage())
                .map(found -> new EventsSearchResult.Event(toDto(found.getValue()), found.getKey()))
                .toList(), matching.size());
    }

    /** Buckets of the interval that AutoInterval picks for the range, from its start, in the time zone. */
    public EventsHistogramResult histogram(EventsSearchParameters parameters, Subject subject, ZoneId timeZone) {
        final DateInterval interval = AutoInterval.create(2.0).toDateInterval(parameters.timerange());
        final long step = interval.getQuantity().longValue() * UNIT_MILLIS.get(interval.getUnit());
        final long from = parameters.timerange().getFrom().getMillis();
        final long to = parameters.timerange().getTo().getMillis();
        final Map<Long, long[]> counts = new LinkedHashMap<>();
        for (long start = from; start < to; start += step) {
            counts.put(start, new long[2]);
        }
        matching(parameters, subject).forEach(found -> {
            final long time = ((Date) found.getValue().get("timestamp")).getTime();
            final long[] bucket = counts.get(from + (time - from) / step * step);
            if (bucket != null) {
                bucket[Boolean.TRUE.equals(found.getValue().get("alert")) ? 1 : 0]++;
            }
        });
        final List<EventsHistogramResult.Bucket> events = new ArrayList<>();
        final List<EventsHistogramResult.Bucket> alerts = new ArrayList<>();
        counts.forEach((start, count) -> {
            final ZonedDateTime startDate = ZonedDateTime.ofInstant(Instant.ofEpochMilli(start), timeZone);
            events.add(new EventsHistogramResult.Bucket(startDate, count[0]));
            alerts.add(new EventsHistogramResult.Bucket(startDate, count[1]));
        });
        return new EventsHistogramResult(new EventsHistogramResult.EventsBuckets(events, alerts));
    }

    private Stream<Map.Entry<String, Document>> matching(EventsSearchParameters parameters, Subject subject) {
        final var range = Filters.and(Filters.gte("timestamp", parameters.timerange().getFrom().toDate()),
                Filters.lte("timestamp", parameters.timerange().getTo().toDate()));
        final Predicate<Document> matcher = searchCluster.matcher(parameters.query());
        return Stream.of(SearchCluster.EVENT_INDEX_PREFIX, SearchCluster.SYSTEM_EVENT_INDEX_PREFIX)
                .flatMap(prefix -> searchCluster.find(prefix, range).stream())
                .filter(found -> subject.isPermitted("eventdefinitions:read:" + found.getValue().get("event_definition_id")))
                .filter(found -> matchesFilter(found.getValue(), parameters.filter()))
                .filter(found -> matcher.test(found.getValue()));
    }

    private static boolean matchesFilter(Document event, EventsSearchFilter filter) {
        final Object alert = event.get("alert");
        return (filter.priority().isEmpty() || filter.priority().contains(String.valueOf(event.get("priority"))))
                && (filter.eventDefinitions().isEmpty() || filter.eventDefinitions().contains(String.valueOf(event.get("event_definition_id"))))
                && switch (filter.alerts()) {
                    case INCLUDE -> true;
                    case EXCLUDE -> !Boolean.TRUE.equals(alert);
                    case ONLY -> Boolean.TRUE.equals(alert);
                }
                && filter.extraFilters().entrySet().stream()
                .allMatch(extra -> extra.getValue().isEmpty() || values(event, extra.getKey()).anyMatch(value -> extra.getValue().stream()
                        .anyMatch(wanted -> wanted.startsWith(">=")
                                ? value instanceof Number number && number.doubleValue() >= Double.parseDouble(wanted.substring(2))
                                : wanted.equals(String.valueOf(value)))));
    }

    /** The values at a dotted path; a last segment ending in "*" takes every key with that prefix. */
    private static Stream<Object> values(Document event, String path) {
        if (!path.endsWith("*")) {
            final Object value = SearchCluster.valueAt(event, path);
            return value instanceof Collection<?> values ? values.stream().map(Object.class::cast) : Stream.ofNullable(value);
        }
        final int dot = path.lastIndexOf('.');
        final Object parent = dot < 0 ? event : SearchCluster.valueAt(event, path.substring(0, dot));
        final String prefix = path.substring(dot + 1, path.length() - 1);
        return parent instanceof Map<?, ?> fields
                ? fields.entrySet().stream().filter(field -> String.valueOf(field.getKey()).startsWith(prefix)).map(Map.Entry::getValue)
                : Stream.empty();
    }

    private EventDto toDto(Document document) {
        final Map<String, Object> fields = new LinkedHashMap<>(document);
        fields.put("id", fields.remove("_id"));
        return objectMapper.convertValue(fields, EventDto.class);
    }
}
