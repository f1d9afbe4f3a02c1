/*
 * Covers the REST side of a user's active data lake query and the license check on data lake
 * queries. Job states are written through SearchJobStateService, and a running job is registered
 * with a future the test controls. The endpoints are then read back: paged results, per-job
 * execution state, the running job's state, and reset cancelling that future. A second test
 * collects the errors of every registered SearchValidator for a search that mixes a data lake
 * query with a plain one.
 */
package org.zennoren.plugins.datawarehouse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.zennoren.plugins.TestServer.call;
import static org.zennoren.plugins.TestServer.injector;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Key;
import com.google.inject.TypeLiteral;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.stream.IntStream;

import org.graylog2.rest.models.messages.responses.ResultMessageSummary;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.jupiter.api.Test;
import org.zennoren.plugins.TestServer;
import org.zennoren.plugins.datawarehouse.common.search.DataLakeSearchResult;
import org.zennoren.plugins.datawarehouse.iceberg.query.jobs.DataLakeSearchJobService;
import org.zennoren.plugins.datawarehouse.iceberg.search.IcebergRowsList;
import org.zennoren.plugins.views.search.Query;
import org.zennoren.plugins.views.search.QueryResult;
import org.zennoren.plugins.views.search.Search;
import org.zennoren.plugins.views.search.SearchJob;
import org.zennoren.plugins.views.search.db.SearchJobService;
import org.zennoren.plugins.views.search.engine.validation.SearchValidator;
import org.zennoren.plugins.views.search.errors.QueryError;
import org.zennoren.plugins.views.search.errors.SearchError;
import org.zennoren.plugins.views.search.jobs.SearchJobState;
import org.zennoren.plugins.views.search.jobs.SearchJobStateService;
import org.zennoren.plugins.views.search.jobs.SearchJobStatus;

class DataLakeQueryTest {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final String QUERY = "data_warehouse/query/";
    /**
     * The data lake query carries one IcebergRowsList search type named "rows". Results are read
     * back under that key.
     */
    private static final Query DATA_LAKE_QUERY = new Query("lake-query", Set.of(new IcebergRowsList("rows")));

    @Test
    void answersActiveQueryAndExecutionStatesAndResetsTheRunningJob() throws Exception {
        TestServer.get();
        final String user = "lake-searcher";
        TestServer.createUser(user, "Lake Searcher", "searcher@example.org", List.of());
        // Before the user owns any job state, both the active query and reset answer 404.
        assertEquals(404, call("GET", QUERY + "active_query", null, user).statusCode());
        assertEquals(404, call("GET", QUERY + "reset_active_query", null, user).statusCode());

        // Five messages with ids message-0 to message-4, so paging can be checked by id.
        final List<ResultMessageSummary> messages = IntStream.range(0, 5)
                .mapToObj(i -> ResultMessageSummary.create(null, Map.of("_id", "message-" + i), "lake")).toList();
        final QueryResult result = QueryResult.builder().query(DATA_LAKE_QUERY).state(QueryResult.State.COMPLETED)
                .searchTypes(Map.of("rows", new DataLakeSearchResult("rows", null, 5, messages))).build();
        final DateTime earlier = DateTime.now(DateTimeZone.UTC).minusMinutes(1);
        // A finished job created a minute earlier is the user's active query while nothing newer
        // exists.
        states().create(new SearchJobState("done-job", "search", user, "node", DATA_LAKE_QUERY, SearchJobStatus.DONE, 100, Set.of(),
                result, earlier, earlier));

        // Pages count from 1: page 2 with 2 per page skips two messages and returns message-2 and
        // message-3.
        final JsonNode page = json(call("GET", QUERY + "active_query?page=2&per_page=2", null, user).body());
        assertEquals("done-job", page.get("id").asText());
        final JsonNode rows = page.get("result").get("search_types").get("rows");
        // total_results keeps the full count of 5, not the page size.
        assertEquals(5, rows.get("total_results").asInt());
        assertEquals(List.of("message-2", "message-3"), rows.get("messages").findValuesAsText("_id"));
        assertEquals("DONE", json(call("GET", QUERY + "search_job_execution_state/done-job", null, user).body()).get("status").asText());
        // An unknown job id answers 404 instead of an empty state.
        assertEquals(404, call("GET", QUERY + "search_job_execution_state/unknown-job", null, user).statusCode());

        final SearchJobState running = states().create(new SearchJobState("running-job", "search", user, "node", DATA_LAKE_QUERY,
                SearchJobStatus.RUNNING, 40, Set.of(), null, DateTime.now(DateTimeZone.UTC), DateTime.now(DateTimeZone.UTC)));
        // The future stands in for the job's execution, so the test can check that reset cancels
        // it.
        final CompletableFuture<Void> execution = new CompletableFuture<>();
        ((DataLakeSearchJobService) injector().getInstance(SearchJobService.class))
                .register(new SearchJob(running.id(), new Search("search", Set.of(DATA_LAKE_QUERY)), user, "node"), execution);
        final JsonNode active = json(call("GET", QUERY + "active_search_job_execution_state", null, user).body());
        assertEquals("RUNNING", active.get("status").asText());
        // The running job's stored progress of 40 is reported as is.
        assertEquals(40, active.get("progress").asInt());

        // Reset answers 202, cancels the registered execution, and afterwards the user has no
        // active execution state.
        assertEquals(202, call("GET", QUERY + "reset_active_query", null, user).statusCode());
        assertTrue(execution.isCancelled());
        assertEquals(404, call("GET", QUERY + "active_search_job_execution_state", null, user).statusCode());
    }

    @Test
    void registeredValidatorRefusesDataLakeQueriesWithoutEnterpriseLicence() {
        // Every validator bound in the injector's SearchValidator set is run, not a chosen one.
        final Set<SearchValidator> validators = TestServer.injector().getInstance(Key.get(new TypeLiteral<Set<SearchValidator>>() {}));
        final Query plain = new Query("plain-query", Set.of());
        final List<SearchError> errors = new ArrayList<>();
        validators.forEach(validator -> errors.addAll(validator.validate(new Search("search", Set.of(DATA_LAKE_QUERY, plain)),
                TestServer.searchUser(TestServer.ADMIN))));
        // Across all validators there is exactly one error, a QueryError for the data lake query.
        // The plain query passes.
        assertEquals(1, errors.size());
        final QueryError error = assertInstanceOf(QueryError.class, errors.get(0));
        assertEquals(DATA_LAKE_QUERY, error.query());
        assertFalse(error.description().isBlank());
    }

    private static SearchJobStateService states() {
        return injector().getInstance(SearchJobStateService.class);
    }

    private static JsonNode json(String body) throws Exception {
        return MAPPER.readTree(body);
    }
}
