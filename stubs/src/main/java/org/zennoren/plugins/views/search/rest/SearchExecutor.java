// Host stand-in: runs a search for a user, as the search cluster would: each search type of each query over the
// messages of its time range (the global override's, else its own, else its query's; relative ranges end at the
// "now" parameter, else at the current time) that match its query string, with "$name$" parameters replaced by
// their bound or default values. "messages" lists them newest first up to its limit; "pivot" gives each series per
// row value, the most frequent values first.
package org.zennoren.plugins.views.search.rest;

import jakarta.inject.Inject;

import java.time.Instant;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bson.Document;
import org.bson.types.ObjectId;
import org.graylog2.plugin.Tools;
import org.graylog2.plugin.indexer.searches.timeranges.AbsoluteRange;
import org.graylog2.plugin.indexer.searches.timeranges.RelativeRange;
import org.graylog2.plugin.indexer.searches.timeranges.TimeRange;
import org.graylog2.plugin.system.NodeId;
import org.graylog2.rest.models.messages.responses.ResultMessageSummary;
import org.graylog2.standin.SearchCluster;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.zennoren.plugins.views.search.Parameter;
import org.zennoren.plugins.views.search.Query;
import org.zennoren.plugins.views.search.QueryResult;
import org.zennoren.plugins.views.search.Search;
import org.zennoren.plugins.views.search.SearchType;
import org.zennoren.plugins.views.search.engine.BackendQuery;
import org.zennoren.plugins.views.search.engine.QueryExecutionStats;
import org.zennoren.plugins.views.search.errors.SearchError;
import org.zennoren.plugins.views.search.errors.SearchTypeError;
import org.zennoren.plugins.views.search.jobs.SearchJobExecutionState;
import org.zennoren.plugins.views.search.jobs.SearchJobStatus;
import org.zennoren.plugins.views.search.permissions.SearchUser;
import org.zennoren.plugins.views.search.searchtypes.MessageList;
import org.zennoren.plugins.views.search.searchtypes.pivot.Pivot;
import org.zennoren.plugins.views.search.searchtypes.pivot.PivotResult;
import org.zennoren.plugins.views.search.searchtypes.pivot.SeriesSpec;
import org.zennoren.plugins.views.search.searchtypes.pivot.Values;
import org.zennoren.plugins.views.search.searchtypes.pivot.series.Cardinality;
import org.zennoren.plugins.views.search.searchtypes.pivot.series.Count;

public class SearchExecutor {
    private static final Pattern PARAMETER = Pattern.compile("\\$([A-Za-z_][A-Za-z0-9_]*)\\$");

    private final SearchCluster searchCluster;
    private final NodeId nodeId;

    @Inject
    public SearchExecutor(SearchCluster searchCluster, NodeId nodeId) {
        this.searchCluster = searchCluster;
        this.nodeId = nodeId;
    }

    /** Runs the search as the user on this node and answers the finished job: done, or failed where a search type failed. */
    public SearchJobDTO executeSync(Search search, SearchUser searchUser, ExecutionState executionState) {
        final ExecutionState state = executionState == null ? ExecutionState.builder().build() : executionState;
        final DateTime now = now(state.additionalParameters().get("now"));
        final Map<String, QueryResult> queryResults = new LinkedHashMap<>();
        final Set<SearchError> jobErrors = new HashSet<>();
        for (Query query : search.queries()) {
            final long start = System.currentTimeMillis();
            final Map<String, SearchType.Result> results = new LinkedHashMap<>();
            final Set<SearchError> errors = new HashSet<>();
            AbsoluteRange queryRange = null;
            for (SearchType searchType : query.searchTypes()) {
                final TimeRange timeRange = state.globalOverride().timerange().orElseGet(() -> query.effectiveTimeRange(searchType));
                final AbsoluteRange range = absolute(timeRange, now);
                queryRange = queryRange == null ? range : queryRange;
                try {
                    final String queryString = bind(queryString(searchType), search.parameters(), state.parameterBindings());
                    final List<Document> messages = searchCluster.messages(range.from(), range.to(), queryString);
                    if (searchType instanceof MessageList messageList) {
                        results.put(searchType.id(), messageList(messageList, messages));
                    } else if (searchType instanceof Pivot pivot) {
                        results.put(searchType.id(), pivot(pivot, messages));
                    } else {
                        errors.add(new SearchTypeError(query, searchType.id(), "Search type <" + searchType.type() + "> is not supported."));
                    }
                } catch (IllegalArgumentException e) {
                    errors.add(new SearchTypeError(query, searchType.id(), e.getMessage()));
                }
            }
            jobErrors.addAll(errors);
            queryResults.put(query.id(), QueryResult.builder()
                    .query(query)
                    .searchTypes(results)
                    .errors(errors)
                    .state(errors.isEmpty() ? QueryResult.State.COMPLETED : QueryResult.State.FAILED)
                    .executionStats(QueryExecutionStats.builder().duration(System.currentTimeMillis() - start).effectiveTimeRange(queryRange).build())
                    .build());
        }
        final SearchJobStatus status = jobErrors.isEmpty() ? SearchJobStatus.DONE : SearchJobStatus.ERROR;
        return new SearchJobDTO(new ObjectId().toHexString() + "@" + nodeId, search.id(), searchUser.username(),
                new SearchJobExecutionState(status, 100, Tools.nowUTC()), jobErrors, queryResults);
    }

    /** The "now" parameter as a time: a date or time value, epoch milliseconds or ISO 8601 text; the current time without one. */
    private static DateTime now(Object value) {
        if (value instanceof DateTime dateTime) {
            return dateTime.withZone(DateTimeZone.UTC);
        } else if (value instanceof Date date) {
            return new DateTime(date, DateTimeZone.UTC);
        } else if (value instanceof Instant instant) {
            return new DateTime(instant.toEpochMilli(), DateTimeZone.UTC);
        } else if (value instanceof ZonedDateTime zoned) {
            return new DateTime(zoned.toInstant().toEpochMilli(), DateTimeZone.UTC);
        } else if (value instanceof Number millis) {
            return new DateTime(millis.longValue(), DateTimeZone.UTC);
        } else if (value instanceof String text) {
            return DateTime.parse(text).withZone(DateTimeZone.UTC);
        }
        return Tools.nowUTC();
    }

    /** A relative range ends at now; all time begins at the epoch. */
    private static AbsoluteRange absolute(TimeRange timeRange, DateTime now) {
        if (timeRange instanceof RelativeRange relative) {
            return AbsoluteRange.create(relative.range() == 0 ? new DateTime(0L, DateTimeZone.UTC) : now.minusSeconds(relative.range()), now);
        }
        return AbsoluteRange.create(timeRange.getFrom(), timeRange.getTo());
    }

    private static String queryString(SearchType searchType) {
        final Optional<BackendQuery> query = searchType instanceof MessageList messageList ? messageList.query()
                : searchType instanceof Pivot pivot ? pivot.query() : Optional.empty();
        return query.map(BackendQuery::queryString).orElse("");
    }

    /** Replaces each "$name$" by the value bound to the parameter, else the parameter's own binding or default value. */
    private static String bind(String queryString, Set<Parameter> parameters, Map<String, Parameter.Binding> bindings) {
        final Matcher matcher = PARAMETER.matcher(queryString);
        final StringBuilder bound = new StringBuilder();
        while (matcher.find()) {
            final String name = matcher.group(1);
            final Optional<Parameter> parameter = parameters.stream().filter(p -> p.name().equals(name)).findFirst();
            final Object value = Optional.ofNullable(bindings.get(name))
                    .or(() -> parameter.map(Parameter::binding))
                    .map(Parameter.Binding::value)
                    .or(() -> parameter.map(Parameter::defaultValue))
                    .orElseThrow(() -> new IllegalArgumentException("Unbound required parameter used: " + name));
            matcher.appendReplacement(bound, Matcher.quoteReplacement(String.valueOf(value)));
        }
        matcher.appendTail(bound);
        return bound.toString();
    }

    private static MessageList.Result messageList(MessageList messageList, List<Document> messages) {
        return new MessageList.Result(messageList.id(), messages.stream().limit(messageList.limit())
                .map(message -> ResultMessageSummary.create(null, fields(message), SearchCluster.MESSAGES)).toList(), messages.size());
    }

    /** A message's fields as a search result shows them: its id as text under "_id", dates as UTC times. */
    private static Map<String, Object> fields(Document message) {
        final Map<String, Object> fields = new LinkedHashMap<>();
        message.forEach((name, value) -> fields.put(name, value instanceof ObjectId id ? id.toHexString()
                : value instanceof Date || name.equals(SearchCluster.TIMESTAMP) ? SearchCluster.timestamp(value) : value));
        return fields;
    }

    private static PivotResult pivot(Pivot pivot, List<Document> messages) {
        final List<String> rowFields = pivot.rowGroups().stream().flatMap(group -> group.fields().stream()).toList();
        final List<PivotResult.Row> rows = new ArrayList<>();
        if (rowFields.isEmpty()) {
            rows.add(new PivotResult.Row(List.of(), series(pivot.series(), messages), "leaf"));
        } else {
            final Map<List<String>, List<Document>> byKey = new LinkedHashMap<>();
            for (Document message : messages) {
                final List<Object> key = rowFields.stream().map(field -> SearchCluster.valueAt(message, field)).toList();
                if (key.stream().allMatch(value -> value != null)) {
                    byKey.computeIfAbsent(key.stream().map(String::valueOf).toList(), k -> new ArrayList<>()).add(message);
                }
            }
            final int limit = pivot.rowGroups().stream().mapToInt(Values::limit).min().orElse(Values.DEFAULT_LIMIT);
            byKey.entrySet().stream()
                    .sorted(Comparator.comparing((Map.Entry<List<String>, List<Document>> entry) -> entry.getValue().size()).reversed()
                            .thenComparing(entry -> String.join("\u0000", entry.getKey())))
                    .limit(limit)
                    .forEach(entry -> rows.add(new PivotResult.Row(entry.getKey(), series(pivot.series(), entry.getValue()), "leaf")));
        }
        return new PivotResult(pivot.id(), rowFields, rows, messages.size());
    }

    /** Each series over the messages: a count of them (of those with the field, given one), or the field's distinct values. */
    private static List<PivotResult.Value> series(List<SeriesSpec> series, List<Document> messages) {
        return series.stream().map(spec -> {
            final Object value;
            if (spec instanceof Count count) {
                value = count.field() == null ? messages.size()
                        : messages.stream().filter(message -> SearchCluster.valueAt(message, count.field()) != null).count();
            } else if (spec instanceof Cardinality cardinality) {
                value = messages.stream().map(message -> SearchCluster.valueAt(message, cardinality.field()))
                        .filter(fieldValue -> fieldValue != null).distinct().count();
            } else {
                throw new IllegalArgumentException("Series <" + spec.type() + "> is not supported.");
            }
            return new PivotResult.Value(List.of(spec.id()), value, true, "row-leaf");
        }).toList();
    }
}
