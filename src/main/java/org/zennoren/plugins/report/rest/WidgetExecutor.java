/*
 * Returns one future per report widget, in input order: a chunk's widgets are submitted to the
 * shared thread pool together and all awaited before the next chunk is submitted. Each task finds
 * the widget's dashboard with the user's read check, loads that dashboard's search for the user,
 * runs it synchronously and keeps the results of the search types the dashboard maps to the
 * widget, plus all errors. Futures come back done unless the calling thread is interrupted while
 * waiting.
 */
package org.zennoren.plugins.report.rest;

import com.google.common.collect.Lists;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;
import jakarta.ws.rs.NotFoundException;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.zennoren.plugins.report.api.ReportWidget;
import org.zennoren.plugins.report.rest.responses.WidgetValueSummary;
import org.zennoren.plugins.views.search.Search;
import org.zennoren.plugins.views.search.SearchDomain;
import org.zennoren.plugins.views.search.SearchType;
import org.zennoren.plugins.views.search.errors.SearchError;
import org.zennoren.plugins.views.search.permissions.SearchUser;
import org.zennoren.plugins.views.search.rest.ExecutionState;
import org.zennoren.plugins.views.search.rest.SearchExecutor;
import org.zennoren.plugins.views.search.rest.SearchJobDTO;
import org.zennoren.plugins.views.search.views.ViewDTO;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Runs the searches of report widgets: each widget's dashboard search runs with the execution
 * state, and the widget gets the results of its own search types. Widgets run at the same time in
 * chunks of the given size, one chunk after the other.
 */
@Singleton
public class WidgetExecutor {
    private final ReportViewsService reportViewsService;
    private final SearchDomain searchDomain;
    private final SearchExecutor searchExecutor;
    /**
     * A cached pool adds a thread for each task running at once and reuses idle ones; one call
     * keeps at most chunkSize of them busy, but concurrent calls add up. Daemon threads do not
     * hold the JVM open.
     */
    private final ExecutorService executorService = Executors.newCachedThreadPool(
            new ThreadFactoryBuilder().setNameFormat("report-widget-executor-%d").setDaemon(true).build());

    @Inject
    public WidgetExecutor(ReportViewsService reportViewsService, SearchDomain searchDomain, SearchExecutor searchExecutor) {
        this.reportViewsService = reportViewsService;
        this.searchDomain = searchDomain;
        this.searchExecutor = searchExecutor;
    }

    /**
     * Each widget's result, in the widgets' order. A chunk ends before the next one starts; a failed
     * widget's future holds its failure (NotFoundException for a missing dashboard or search).
     */
    public Map<ReportWidget, Future<WidgetValueSummary>> executeChunked(List<ReportWidget> widgets,
                                                                      int chunkSize,
                                                                      ExecutionState executionState,
                                                                      SearchUser searchUser) {
        final Map<ReportWidget, Future<WidgetValueSummary>> results = new LinkedHashMap<>();
        // Lists.partition cuts consecutive sublists: 7 widgets with chunkSize 3 run as 3, 3 and 1.
        // A chunkSize below 1 throws IllegalArgumentException, and an empty list gives an empty
        // map.
        for (List<ReportWidget> chunk : Lists.partition(widgets, chunkSize)) {
            // Insertion order keeps the widgets' order; an equal widget listed twice keeps its
            // first position but holds the later future.
            final Map<ReportWidget, Future<WidgetValueSummary>> chunkResults = new LinkedHashMap<>();
            chunk.forEach(widget -> chunkResults.put(widget, executorService.submit(() -> execute(widget, executionState, searchUser))));
            chunkResults.values().forEach(WidgetExecutor::awaitDone);
            results.putAll(chunkResults);
        }
        return results;
    }

    /**
     * After an interrupt the flag is set again, so the waits that follow may end early and later
     * futures can be returned unfinished.
     */
    private static void awaitDone(Future<WidgetValueSummary> future) {
        try {
            future.get();
        } catch (ExecutionException e) {
            // The future keeps the failure for its caller.
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private WidgetValueSummary execute(ReportWidget widget, ExecutionState executionState, SearchUser searchUser) {
        final String widgetId = widget.dashboardWidgetId();
        final ViewDTO dashboard = reportViewsService.findByWidgetId(widgetId, widget.dashboardId(), searchUser::canReadView)
                .orElseThrow(() -> new NotFoundException("Unable to find dashboard <" + widget.dashboardId() + "> with widget <" + widgetId + ">"));
        final Search search = searchDomain.getForUser(dashboard.searchId(), searchUser)
                .orElseThrow(() -> new NotFoundException("Unable to find search <" + dashboard.searchId() + "> of dashboard <" + dashboard.id() + ">"));
        // No query holding the widget, or no mapping for it, gives an empty set: the widget then
        // gets no results but still all errors.
        final Set<String> searchTypeIds = dashboard.findQueryContainingWidgetId(widgetId)
                .map(state -> state.widgetMapping().getOrDefault(widgetId, Set.of()))
                .orElse(Set.of());

        // The dashboard's whole search runs for each widget, so two widgets of one dashboard run
        // it twice.
        final SearchJobDTO job = searchExecutor.executeSync(search, searchUser, executionState);

        final Set<SearchType.Result> results = new LinkedHashSet<>();
        // Errors are not filtered by search type: job errors and every query's errors go to the
        // widget, with equal ones kept once.
        final Set<SearchError> errors = new LinkedHashSet<>(job.errors());
        job.results().values().forEach(queryResult -> {
            queryResult.searchTypes().forEach((searchTypeId, result) -> {
                if (searchTypeIds.contains(searchTypeId)) {
                    results.add(result);
                }
            });
            errors.addAll(queryResult.errors());
        });
        return WidgetValueSummary.create(results, DateTime.now(DateTimeZone.UTC), searchTypeIds, errors);
    }
}
