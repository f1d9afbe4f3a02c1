/*
 * Coordinates report operations for the REST layer: listing, reading, creating, updating,
 * deleting, rendering and computing widget values. Most public methods first build a
 * CheckReportPermissions for the calling SearchUser and check the matching right (read, create,
 * update, delete, download or email). They then load the stored ReportConfiguration through
 * ReportGenerationService, which throws NotFoundException for an unknown id, and only then act.
 * Writes go through ReportService and are followed by a RecentActivityService entry, while read
 * responses are enriched with widget details resolved from dashboards and with report parameters.
 * Widget values are computed through WidgetExecutor in chunks and then awaited one by one.
 */
package org.zennoren.plugins.report.api;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Strings;

import jakarta.inject.Inject;
import jakarta.ws.rs.BadRequestException;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.bson.conversions.Bson;
import org.zennoren.grn.GRN;
import org.zennoren.grn.GRNRegistry;
import org.zennoren.grn.GRNTypes;
import org.zennoren.plugins.report.CheckReportPermissions;
import org.zennoren.plugins.report.configuration.ReportPluginConfiguration;
import org.zennoren.plugins.report.history.ReportHistoryService;
import org.zennoren.plugins.report.history.ReportStatus;
import org.zennoren.plugins.report.render.RenderException;
import org.zennoren.plugins.report.render.RenderReportRequest;
import org.zennoren.plugins.report.render.ReportAsset;
import org.zennoren.plugins.report.render.ReportGenerationService;
import org.zennoren.plugins.report.rest.ReportViewsService;
import org.zennoren.plugins.report.rest.WidgetExecutor;
import org.zennoren.plugins.report.rest.requests.ReportDelivery;
import org.zennoren.plugins.report.rest.requests.ReportDeliveryRequest;
import org.zennoren.plugins.report.rest.requests.ReportPositionsRequest;
import org.zennoren.plugins.report.rest.requests.ReportRequest;
import org.zennoren.plugins.report.rest.requests.ReportWidgetReference;
import org.zennoren.plugins.report.rest.responses.ReportDashboardWidget;
import org.zennoren.plugins.report.rest.responses.ReportResponse;
import org.zennoren.plugins.report.rest.responses.ReportResponseShort;
import org.zennoren.plugins.report.rest.responses.WidgetValueSummary;
import org.zennoren.plugins.views.search.Parameter;
import org.zennoren.plugins.views.search.Search;
import org.zennoren.plugins.views.search.SearchDomain;
import org.zennoren.plugins.views.search.errors.SearchError;
import org.zennoren.plugins.views.search.permissions.SearchUser;
import org.zennoren.plugins.views.search.rest.ExecutionState;
import org.zennoren.plugins.views.search.views.ViewDTO;
import org.zennoren.plugins.views.search.views.WidgetDTO;
import org.zennoren.plugins.views.startpage.recentActivities.RecentActivityService;
import org.zennoren.security.DBGrantService;
import org.graylog2.database.NotFoundException;
import org.graylog2.database.PaginatedList;
import org.graylog2.plugin.indexer.searches.timeranges.TimeRange;
import org.graylog2.rest.models.SortOrder;
import org.graylog2.rest.models.tools.responses.PageListResponse;
import org.graylog2.rest.resources.entities.EntityAttribute;
import org.graylog2.rest.resources.entities.EntityDefaults;
import org.graylog2.shared.users.UserService;
import org.graylog2.shared.utilities.ExceptionUtils;
import org.graylog2.shared.utilities.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps no mutable state: every field is final and assigned once in the constructor, so each call
 * depends only on its arguments and the injected collaborators.
 */
public class ReportFrontendService {

    private static final Logger LOG = LoggerFactory.getLogger(ReportFrontendService.class);

    private final ReportGenerationService reportGenerationService;
    private final DBGrantService dbGrantService;
    private final GRNRegistry grnRegistry;
    private final UserService userService;
    private final ReportService reportService;
    private final ReportViewsService reportViewsService;
    private final PaginatedReportService paginatedReportService;
    private final ReportHistoryService reportHistoryService;
    private final RenderReportRequest.Factory renderReportRequestFactory;
    private final RecentActivityService recentActivityService;
    private final WidgetExecutor widgetExecutor;
    /**
     * Number of widgets handed to WidgetExecutor per chunk in reportValues; copied once from the
     * plugin configuration, so later configuration changes do not reach this instance.
     */
    private final int reportWidgetChunkSize;
    private final SearchDomain searchDomain;

    /**
     * The plugin configuration is used only to read the widget chunk size and is not kept.
     */
    @Inject
    public ReportFrontendService(ReportGenerationService reportGenerationService,
                                 DBGrantService dbGrantService,
                                 GRNRegistry grnRegistry,
                                 UserService userService,
                                 ReportService reportService,
                                 ReportViewsService reportViewsService,
                                 ReportHistoryService reportHistoryService,
                                 RenderReportRequest.Factory renderReportRequestFactory,
                                 PaginatedReportService paginatedReportService,
                                 WidgetExecutor widgetExecutor,
                                 ReportPluginConfiguration reportingConfiguration,
                                 RecentActivityService recentActivityService,
                                 SearchDomain searchDomain) {
        this.reportGenerationService = reportGenerationService;
        this.dbGrantService = dbGrantService;
        this.userService = userService;
        this.reportService = reportService;
        this.reportViewsService = reportViewsService;
        this.grnRegistry = grnRegistry;
        this.paginatedReportService = paginatedReportService;
        this.reportHistoryService = reportHistoryService;
        this.renderReportRequestFactory = renderReportRequestFactory;
        this.widgetExecutor = widgetExecutor;
        this.recentActivityService = recentActivityService;
        this.reportWidgetChunkSize = reportingConfiguration.getWidgetChunkSize();
        this.searchDomain = searchDomain;
    }

    /**
     * Map together dashboard widgets to be used in a report along with the linked searches IDs and the parameters.
     *
     * @param widgets Collection with details of widgets to be used in the report.
     */
    public record WidgetDetailsResponse(@JsonProperty("widgets") List<ReportDashboardWidget> widgets,
                                        @JsonProperty("search_ids") Map<String, String> searchIds,
                                        @JsonProperty("parameters") Map<String, List<Parameter>> parameters) {
    }

    /**
     * Converts a java.time value to the Joda type that ReportSummaryDTO takes, keeping both the
     * instant and the zone; a null input yields null, which is what a report with no entry in the
     * last-generated map ends up with.
     */
    private DateTime toDateTime(ZonedDateTime zonedDateTime) {
        if (zonedDateTime != null) {
            // The instant goes through epoch milliseconds and the zone through java.util.TimeZone,
            // since Joda builds a DateTimeZone from a TimeZone; sub-millisecond precision is
            // dropped, so 12.3456 seconds past a minute becomes 12.345.
            return new DateTime(zonedDateTime.toInstant().toEpochMilli(), DateTimeZone.forTimeZone(TimeZone.getTimeZone(zonedDateTime.getZone())));
        } else {
            return null;
        }
    }

    /**
     * Blocks until one widget computation finishes. A computation that failed because something
     * was not found becomes an empty summary carrying an error, so one missing widget does not
     * fail the whole report; any other failure or an interruption is rethrown unchecked.
     */
    private WidgetValueSummary safeGet(Future<WidgetValueSummary> resultFuture) {
        try {
            return resultFuture.get();
        } catch (InterruptedException | ExecutionException e) {
            Throwable cause = e.getCause();
            // Only the cause is inspected, so the not-found exception must arrive wrapped in the
            // ExecutionException; the summary then has empty collections, a timestamp of now in
            // UTC and a single error.
            if (cause instanceof jakarta.ws.rs.NotFoundException) {
                return WidgetValueSummary.create(Collections.emptySet(),
                        DateTime.now(DateTimeZone.UTC),
                        Collections.emptySet(),
                        Set.of((SearchError) e::getMessage));
            } else {
                // The cause's message is folded into the new message via ExceptionUtils, and the
                // cause itself is kept for the stack trace.
                throw new RuntimeException(StringUtils.f("Unable to wait for reporting widget results: %s",
                        ExceptionUtils.formatMessageCause(cause)), cause);
            }
        }
    }

    /**
     * Accepts only data URLs with a JPEG or PNG media type; the ;base64 marker is optional, and
     * everything after the comma is captured as the named group data.
     */
    private static final Pattern LOGO_URL_PATTERN = Pattern.compile("^data:(image\\/jpeg|image\\/png)(;base64)?,(?<data>.*)$");

    private void validateLogo(String logoDataUrl) {
        // A missing or empty logo passes without checks, so reports can be saved without one.
        if (Strings.isNullOrEmpty(logoDataUrl)) {
            return;
        }

        final Matcher matcher = LOGO_URL_PATTERN.matcher(logoDataUrl);
        if (!matcher.matches()) {
            throw new BadRequestException("Invalid data URL for logo. Please ensure it is a base64 encoded JPEG or PNG image, and the media type is set.");
        }

        // The captured payload is decoded as base64 whether or not the ;base64 marker was present.
        String encodedData = matcher.group("data");
        final Base64.Decoder decoder = Base64.getDecoder();
        final byte[] decodedData;
        try {
            // The standard decoder throws IllegalArgumentException on characters outside the
            // base64 alphabet or on bad padding; that maps to the same 400 response as a pattern
            // mismatch.
            decodedData = decoder.decode(encodedData);
        } catch (IllegalArgumentException e) {
            throw new BadRequestException("Invalid data URL for logo. Please ensure it is a base64 encoded JPEG or PNG image, and the media type is set.");
        }
        // Size is measured on the decoded bytes, not the text: the limit is 2 * 1024 * 1024 =
        // 2,097,152 bytes, so a decoded image of 2,097,153 bytes is rejected while one of exactly
        // 2,097,152 passes.
        if (decodedData.length > 2 * 1024 * 1024) {
            throw new BadRequestException("Report logo is too large, it should be smaller than 2MB.");
        }
    }

    /**
     * Persists an already merged configuration and builds the full response; shared by the three
     * public update paths, which check the update permission and load the old report before
     * calling this.
     */
    private ReportResponse updateReport(ReportConfiguration updatedReport, SearchUser searchUser) {
        try {
            final ReportConfiguration reportConfiguration = reportService.update(searchUser, updatedReport);
            // The recent-activity entry and the response both use the configuration returned by
            // ReportService, so the response reflects what was stored rather than the object
            // passed in.
            recentActivityService.update(reportConfiguration.id(), GRNTypes.REPORT, searchUser);
            List<ReportDashboardWidget> reportDashboardWidgets = getReportDashboardWidgets(reportConfiguration);
            final Map<String, Parameter> reportParameters = reportViewsService.getReportParameters(reportConfiguration, searchUser);
            return ReportResponse.create(reportConfiguration, reportDashboardWidgets, reportParameters);
        } catch (IllegalArgumentException e) {
            throw new BadRequestException(e.getMessage());
        }
    }

    /**
     * Resolves each stored widget reference of a report to full widget details from its dashboard.
     * A widget whose dashboard or widget cannot be found is logged and left out, so the result may
     * be shorter than the report's widget list; no widgets gives an immutable empty list.
     */
    private List<ReportDashboardWidget> getReportDashboardWidgets(ReportConfiguration reportConfiguration) {
        if (reportConfiguration.widgets().isEmpty()) {
            return Collections.emptyList();
        }
        List<ReportDashboardWidget> reportDashboardWidgets = new ArrayList<>(reportConfiguration.widgets().size());
        for (ReportWidget reportWidget : reportConfiguration.widgets()) {
            try {
                // The dashboard lookup below passes a predicate that accepts every view; the
                // public callers have already checked read or update rights on the report itself.
                String widgetId = reportWidget.dashboardWidgetId();
                // Find the dashboard for the widget ID
                ViewDTO dashboard = reportViewsService.findByWidgetId(widgetId, reportWidget.dashboardId(), v -> true)
                        .orElseThrow(() -> new NotFoundException("Unable to find dashboard for widget with id <" + widgetId + ">"));
                // Check if the widget has a title in the dashboard
                Optional<String> widgetTitle = dashboard.findQueryContainingWidgetId(widgetId)
                        .flatMap(query -> query.titles().widgetTitle(widgetId));

                WidgetDTO dashboardWidget = dashboard.findWidgetById(widgetId)
                        .orElseThrow(() -> new NotFoundException("Unable to find widget with id <" + reportWidget.dashboardWidgetId() + ">"));
                // The owner falls back to the text Unknown when the dashboard has none; query,
                // filters, time range, streams and config are copied from the widget as stored in
                // the dashboard, not from the report.
                ReportDashboardWidget reportDashboardWidget = ReportDashboardWidget.create(dashboardWidget.id(),
                        dashboard.id(),
                        widgetTitle,
                        dashboardWidget.type(),
                        dashboard.owner().orElse("Unknown"),
                        0,
                        dashboardWidget.query(),
                        dashboardWidget.filters(),
                        dashboardWidget.timerange(),
                        dashboardWidget.streams(),
                        dashboardWidget.config());
                reportDashboardWidgets.add(reportDashboardWidget);
            } catch (NotFoundException e) {
                LOG.error("Could not find dashboard <{}>, skipping it from report <{}>", reportWidget.dashboardId(), reportConfiguration.id());
            }
        }
        return reportDashboardWidgets;
    }

    /**
     * Retrieve supplementary data for the list of dashboard widgets provided.
     *
     * @param searchUser    User requesting the data.
     * @param widgets       Self-contained definition of the widgets in question. May be taken from CreateReport or
     *                      UpdateReport requests.
     * @return Collection with details of widgets to be used in the report.
     */
    public WidgetDetailsResponse getReportDashboardWidgets(SearchUser searchUser, List<ReportWidgetReference> widgets) {
        // The result maps are presized from the number of requested widgets; this only sets
        // initial capacity.
        final int widgetCount = widgets.size();
        final ArrayList<ReportDashboardWidget> widgetDetails = new ArrayList<>(widgetCount);
        final HashMap<String, String> searchIds = new HashMap<>(widgetCount);
        final HashMap<String, List<Parameter>> parameters = new HashMap<>(widgetCount);
        // Caches prevent looking up the same dashboard or search more than once.
        final HashMap<String, Optional<ViewDTO>> dashboardsCache = new HashMap<>();
        // Both caches store Optional values, so a dashboard or search that was not found is
        // remembered as empty and not looked up again for later widgets.
        final HashMap<String, Optional<Search>> searchesCache = new HashMap<>();

        // Each widget is handled on its own: a NotFoundException for its dashboard, search or
        // widget is logged and the loop moves on to the next widget.
        widgets.forEach(reportWidget -> {
            try {
                // The dashboard cache is keyed by dashboard id, but the lookup uses the widget id
                // of the first widget seen for that dashboard; later widgets of the same dashboard
                // reuse that result, found or empty. The caller's canReadView is the view
                // predicate.
                String widgetId = reportWidget.widgetId();
                // Find the dashboard for the widget ID
                ViewDTO dashboard = dashboardsCache.computeIfAbsent(reportWidget.dashboardId(), id -> reportViewsService.findByWidgetId(widgetId, id, searchUser::canReadView))
                        .orElseThrow(() -> new NotFoundException("Unable to find dashboard for widget with id <" + widgetId + ">"));

                // Find the search for the dashboard ID
                Search search = searchesCache.computeIfAbsent(dashboard.searchId(), id -> searchDomain.getForUser(dashboard.searchId(), searchUser))
                        .orElseThrow(() -> new NotFoundException("Unable to find search for widget with id <" + widgetId + ">"));

                // Check if the widget has a title in the dashboard
                Optional<String> widgetTitle = dashboard.findQueryContainingWidgetId(widgetId)
                        .flatMap(query -> query.titles().widgetTitle(widgetId));

                WidgetDTO dashboardWidget = dashboard.findWidgetById(widgetId)
                        .orElseThrow(() -> new NotFoundException("Unable to find widget with id <" + reportWidget.widgetId() + ">"));
                ReportDashboardWidget reportDashboardWidget = ReportDashboardWidget.create(dashboardWidget.id(),
                        dashboard.id(),
                        widgetTitle,
                        dashboardWidget.type(),
                        dashboard.owner().orElse("Unknown"),
                        0,
                        dashboardWidget.query(),
                        dashboardWidget.filters(),
                        dashboardWidget.timerange(),
                        dashboardWidget.streams(),
                        dashboardWidget.config());
                widgetDetails.add(reportDashboardWidget);

                // Parameters are derived from the widget id, its dashboard and that dashboard's
                // search, and collected into an unmodifiable list.
                final List<Parameter> widgetParameters = reportViewsService.parametersForWidget(widgetId, dashboard, search)
                        .stream().toList();
                // searchIds is keyed by parameter name alone, so when two dashboards share a name
                // the one handled later wins: widget A on search s1 and widget B on search s2 both
                // using name src leave src mapped to s2.
                widgetParameters.forEach(parameter -> searchIds.put(parameter.name(), dashboard.searchId()));
                parameters.put(widgetId, widgetParameters);
            } catch (NotFoundException e) {
                LOG.error("Could not find dashboard <{}> while looking up widget <{}>.", reportWidget.dashboardId(), reportWidget.widgetId());
            }
        });

        return new WidgetDetailsResponse(widgetDetails, searchIds, parameters);
    }

    /**
     * Reads one report with resolved widget details and parameters after a read check; a report
     * whose widgets can no longer be found is still returned, with fewer widget details.
     */
    public ReportResponse getReport(SearchUser searchUser, String reportId) throws NotFoundException {
        CheckReportPermissions.create(searchUser, dbGrantService, grnRegistry).checkRead(reportId);
        final ReportConfiguration reportConfiguration = reportGenerationService.getReportConfiguration(reportId);
        List<ReportDashboardWidget> reportDashboardWidgets = getReportDashboardWidgets(reportConfiguration);
        final Map<String, Parameter> reportParameters = reportViewsService.getReportParameters(reportConfiguration, searchUser);
        return ReportResponse.create(reportConfiguration, reportDashboardWidgets, reportParameters);
    }

    /**
     * Owner shown in report summaries as user id and display name. admin is returned when no owner
     * grant exists, notExists when a grant exists but no user can be loaded for it; notExists has
     * an empty id.
     */
    public record UserName(String id, String fullName) {

        public static UserName admin() {
            return new ReportFrontendService.UserName("local:admin", "Administrator");
        }

        public static UserName notExists() {
            return new ReportFrontendService.UserName("", "User does not exist");
        }

    }

    /**
     * With no map entry for the report the result is admin; otherwise the first GRN of the owner
     * set is loaded as a user, and an empty set or a null from loadById gives notExists. With
     * several owners, which is first depends on the set's iteration order.
     */
    private UserName getOwnerForReport(Map<GRN, Set<GRN>> owners, GRN report) {
        return owners.containsKey(report)
                ? owners.get(report).stream().findFirst().map(grn -> userService.loadById(grn.entity())).map(u -> new UserName(u.getId(), u.getFullName())).orElse(UserName.notExists())
                : UserName.admin();
    }

    /**
     * Builds a single summary with the same owner, last-generated and last-status lookups that
     * getReportList runs in batch, each given a one-element list.
     */
    public ReportSummaryDTO getReportSummary(SearchUser searchUser, String reportId) throws NotFoundException {
        CheckReportPermissions.create(searchUser, dbGrantService, grnRegistry).checkRead(reportId);
        final ReportConfiguration rc = reportGenerationService.getReportConfiguration(reportId);
        List<GRN> grns = List.of(grnRegistry.newGRN(GRNTypes.REPORT, reportId));
        Map<GRN, Set<GRN>> owners = dbGrantService.getOwnersForTargets(grns);
        // Either history map may lack the id; get then returns null, which becomes a null date or
        // a null status in the summary.
        Map<String, ZonedDateTime> lastGenerated = reportHistoryService.findLastGeneratedForReports(List.of(reportId));
        Map<String, ReportStatus> status = reportHistoryService.findLastStatusForReports(List.of(reportId));
        return ReportSummaryDTO.create(rc, toDateTime(lastGenerated.get(rc.id())), getOwnerForReport(owners, grnRegistry.newGRN(GRNTypes.REPORT, rc.id())), status.get(rc.id()));
    }

    /**
     * Loads every report and filters by read permission in memory, so cost grows with the total
     * number of reports; getReportList pages in the data source instead.
     */
    @Deprecated
    public List<ReportConfiguration> list(SearchUser searchUser) {
        CheckReportPermissions permissions = CheckReportPermissions.create(searchUser, dbGrantService, grnRegistry);
        return paginatedReportService.streamAll()
                .filter(report -> permissions.canRead(report.id()))
                .toList();
    }

    /**
     * Scans all reports and keeps those with at least one widget from the given dashboard; no user
     * is involved.
     */
    public List<ReportConfiguration> findByDashboardId(String dashboardId) {
        return paginatedReportService.streamAll()
                .filter(report -> report.widgets().stream().anyMatch(w -> w.dashboardId().equals(dashboardId)))
                .collect(Collectors.toList());
    }

    /**
     * Same scan, matching only the exact dashboard and widget id pair; the same widget id on
     * another dashboard does not match.
     */
    public List<ReportConfiguration> findByWidgetId(String dashboardId, String widgetId) {
        return paginatedReportService.streamAll()
                .filter(report -> report.widgets().stream().anyMatch(w -> w.dashboardId().equals(dashboardId) && w.dashboardWidgetId().equals(widgetId)))
                .collect(Collectors.toList());
    }

    /**
     * Matches reports holding any of the given widget ids on the given dashboard; an empty
     * collection matches nothing.
     */
    public List<ReportConfiguration> findByWidgetIds(String dashboardId, Collection<String> widgetIds) {
        return paginatedReportService.streamAll()
                .filter(report -> report.widgets().stream().anyMatch(w -> w.dashboardId().equals(dashboardId) && widgetIds.contains(w.dashboardWidgetId())))
                .collect(Collectors.toList());
    }

    /**
     * Returns one page of report summaries. The data source applies both the query filter and the
     * per-report read check; owners, last-generated times and last statuses are then fetched in
     * one call each for the ids on the page, not per report.
     */
    public PageListResponse<ReportSummaryDTO> getReportList(SearchUser searchUser, int page, int perPage, String sortField, SortOrder order, String query, Bson searchQuery, List<EntityAttribute> attributes, EntityDefaults settings) {
        CheckReportPermissions permissions = CheckReportPermissions.create(searchUser, dbGrantService, grnRegistry);
        PaginatedList<ReportConfiguration> result = paginatedReportService.findPaginated(searchUser, searchQuery, permissions::canRead, page, perPage, sortField, order);
        List<String> ids = result.stream().map(ReportConfiguration::id).toList();
        List<GRN> grns = ids.stream().map(id -> grnRegistry.newGRN(GRNTypes.REPORT, id)).toList();
        Map<GRN, Set<GRN>> owners = dbGrantService.getOwnersForTargets(grns);
        Map<String, ZonedDateTime> lastGenerated = reportHistoryService.findLastGeneratedForReports(ids);
        Map<String, ReportStatus> status = reportHistoryService.findLastStatusForReports(ids);
        // getOwnerForReport gets a GRN rebuilt the same way as those sent to the owners query, so
        // it matches the map's keys.
        List<ReportSummaryDTO> dtos = result.stream().map(rc -> ReportSummaryDTO.create(rc, toDateTime(lastGenerated.get(rc.id())), getOwnerForReport(owners, grnRegistry.newGRN(GRNTypes.REPORT, rc.id())), status.get(rc.id()))).toList();
        // The total comes from the paginated result's pagination data, not from the number of
        // summaries on this page.
        return PageListResponse.create(query, result.pagination(), result.pagination().total(), sortField, order, dtos, attributes, settings);
    }

    /**
     * Returns the stored logo data URL unchanged after a read check.
     */
    public String getLogo(SearchUser searchUser, String reportId) throws NotFoundException {
        CheckReportPermissions.create(searchUser, dbGrantService, grnRegistry).checkRead(reportId);
        final ReportConfiguration reportConfiguration = reportGenerationService.getReportConfiguration(reportId);
        return reportConfiguration.logo();
    }

    /**
     * Requires download permission and returns whatever fetch finds for a request built from the
     * report id alone, which may be empty.
     */
    public Optional<ReportAsset> generateReport(SearchUser searchUser, String reportId) throws NotFoundException, RenderException {
        final CheckReportPermissions checker = CheckReportPermissions.create(searchUser, dbGrantService, grnRegistry);
        checker.checkDownload(reportId);

        // Fails with NotFoundException if the report does not exist
        reportGenerationService.getReportConfiguration(reportId);

        final RenderReportRequest request = renderReportRequestFactory.create(reportId);
        return reportGenerationService.fetch(request);
    }

    /**
     * Also requires download permission; the request carries the optional time range and the
     * caller's username, and ReportGenerationService decides whether the result comes back now or
     * is produced asynchronously.
     */
    public ReportGenerationService.GenerateReportResult generateReportNowOrAsynchronously(SearchUser searchUser, String reportId, Optional<TimeRange> timerange) throws NotFoundException, RenderException {
        final CheckReportPermissions checker = CheckReportPermissions.create(searchUser, dbGrantService, grnRegistry);
        checker.checkDownload(reportId);
        final RenderReportRequest request = renderReportRequestFactory.create(reportId, timerange, searchUser.username());
        return reportGenerationService.generateReportNowOrAsynchronously(request);
    }

    /**
     * Needs the email permission rather than download; the request carries the caller's username
     * and nothing is returned.
     */
    public void runOneTimeReportGeneration(SearchUser searchUser, String reportId) throws NotFoundException {
        final CheckReportPermissions checker = CheckReportPermissions.create(searchUser, dbGrantService, grnRegistry);
        checker.checkEmail(reportId);
        final RenderReportRequest request = renderReportRequestFactory.create(reportId, searchUser.username());
        reportGenerationService.runOneTimeReportGeneration(request);
    }

    /**
     * One widget's computed values, tagged with the dashboard and widget ids of the report widget
     * that produced it.
     */
    public record ReportingWidgetResult(String dashboardId, String widgetId, WidgetValueSummary result) {
    }

    /**
     * The read check and report load come first; the stored widget list then goes to the
     * list-based overload.
     */
    public List<ReportingWidgetResult> reportValues(SearchUser searchUser, String reportId, ExecutionState executionState) throws NotFoundException {
        CheckReportPermissions.create(searchUser, dbGrantService, grnRegistry).checkRead(reportId);
        final ReportConfiguration reportConfiguration = reportGenerationService.getReportConfiguration(reportId);
        return reportValues(searchUser, reportConfiguration.widgets(), executionState);
    }

    /**
     * Lighter read response: configuration and parameters, without resolving widget details from
     * dashboards.
     */
    public ReportResponseShort getReportShort(SearchUser searchUser, String reportId) throws NotFoundException {
        CheckReportPermissions.create(searchUser, dbGrantService, grnRegistry).checkRead(reportId);
        final ReportConfiguration reportConfiguration = reportGenerationService.getReportConfiguration(reportId);
        final Map<String, Parameter> reportParameters = reportViewsService.getReportParameters(reportConfiguration, searchUser);
        return ReportResponseShort.create(reportConfiguration, reportParameters);
    }

    /**
     * Submits all widgets with the configured chunk size, then waits on each future in turn
     * through safeGet, so the call returns only after every widget finished or one failed with
     * something other than not-found. Each entry's key is the ReportWidget that supplies the ids.
     */
    public List<ReportingWidgetResult> reportValues(SearchUser searchUser, List<ReportWidget> widgets, ExecutionState executionState) {
        return widgetExecutor.executeChunked(widgets, reportWidgetChunkSize, executionState, searchUser).entrySet().stream().map(
                entry -> new ReportingWidgetResult(
                        entry.getKey().dashboardId(),
                        entry.getKey().dashboardWidgetId(),
                        safeGet(entry.getValue())
                )
        ).toList();
    }

    /**
     * Turns request widget references into stored ReportWidget entries. Unlike the detail lookups,
     * one widget for which findByWidgetId, given isViewPermitted, finds nothing fails the whole
     * call with NotFoundException. The stored dashboard id is that of the view found; title,
     * description and height come from the reference.
     */
    public List<ReportWidget> getReportWidgets(List<ReportWidgetReference> dashboardWidgets, Predicate<ViewDTO> isViewPermitted) throws NotFoundException {
        List<ReportWidget> reportWidgets = new ArrayList<>(dashboardWidgets.size());
        // An empty input returns the new, empty mutable list at once.
        if (dashboardWidgets.isEmpty()) {
            return reportWidgets;
        }
        for (ReportWidgetReference widget : dashboardWidgets) {
            reportWidgets.add(ReportWidget.create(
                    widget.widgetId(),
                    reportViewsService.findByWidgetId(widget.widgetId(), widget.dashboardId(), isViewPermitted)
                            .map(ViewDTO::id)
                            .orElseThrow(() -> new NotFoundException("Unable to find dashboard for widget with id <" + widget + ">")),
                    widget.title(),
                    widget.description(),
                    widget.height()));
        }
        return reportWidgets;
    }

    /**
     * Creates a report after a create check. Widgets are resolved first, so a missing dashboard
     * fails before the logo is checked, and both happen before anything is stored.
     */
    public ReportConfiguration create(SearchUser searchUser, ReportRequest reportRequest) throws NotFoundException {
        CheckReportPermissions.create(searchUser, dbGrantService, grnRegistry).checkCreate();
        final List<ReportWidget> reportWidgets = getReportWidgets(reportRequest.widgets(), searchUser::canReadView);

        validateLogo(reportRequest.logoDataUrl());

        // An absent delivery in the request becomes one built from an empty builder.
        ReportConfiguration reportConfiguration = ReportConfiguration.builder()
                .title(reportRequest.title())
                .subtitle(reportRequest.subtitle())
                .logo(reportRequest.logoDataUrl())
                .description(reportRequest.description())
                .delivery(reportRequest.delivery().orElse(ReportDelivery.builder().build()))
                .positions(reportRequest.positions())
                .timezone(reportRequest.timezone())
                .layout(reportRequest.layout())
                .widgets(reportWidgets)
                .parameterValues(reportRequest.parameterValues())
                .hideWidgetDescription(reportRequest.hideWidgetDescription())
                .hideWidgetQuery(reportRequest.hideWidgetQuery())
                .build();
        try {
            // The saved copy supplies only the id: the returned configuration is the one built
            // here with that id set, not the object save returned.
            final ReportConfiguration newReport = reportService.save(reportConfiguration, searchUser.getUser());
            recentActivityService.create(newReport.id(), GRNTypes.REPORT, searchUser);
            return reportConfiguration.toBuilder().id(newReport.id()).build();
        } catch (IllegalArgumentException e) {
            // Validation failures in save or the activity entry become 400 responses.
            throw new BadRequestException(e.getMessage());
        }
    }

    /**
     * Merges an update request into the stored report: request fields replace stored ones, widgets
     * are re-resolved, and positions and delivery follow the rules below.
     */
    private ReportConfiguration synchronizeConfiguration(
            ReportConfiguration report,
            ReportRequest reportRequest,
            Predicate<ViewDTO> isViewPermitted
    ) throws NotFoundException {
        List<ReportWidget> selectedWidgets = getReportWidgets(reportRequest.widgets(), isViewPermitted);
        // Positions come from the request unless it sent null or an empty list, in which case the
        // stored ones are used; either way only positions of still selected widgets survive. With
        // widgets A and B selected and positions for A and C, only A's position is kept.
        List<ReportWidgetPosition> usedPositions = Optional
                .ofNullable(reportRequest.positions())
                .filter(positions -> !positions.isEmpty())
                .orElse(report.positions())
                .stream()
                .filter(p -> selectedWidgets.stream().anyMatch(w -> w.dashboardWidgetId().equals(p.dashboardWidgetId())))
                .collect(Collectors.toList());
        final ReportConfiguration.Builder reportBuilder = report.toBuilder()
                .title(reportRequest.title())
                .subtitle(reportRequest.subtitle())
                .logo(reportRequest.logoDataUrl())
                .description(reportRequest.description())
                .widgets(selectedWidgets)
                .timezone(reportRequest.timezone())
                .positions(usedPositions)
                .layout(reportRequest.layout())
                .parameterValues(reportRequest.parameterValues())
                .hideWidgetDescription(reportRequest.hideWidgetDescription())
                .hideWidgetQuery(reportRequest.hideWidgetQuery());
        // Delivery is replaced only when the request carries one; otherwise the stored delivery
        // copied by toBuilder stays.
        return reportRequest.delivery().map(reportBuilder::delivery).orElse(reportBuilder).build();
    }

    /**
     * Full update: the update check, the load, logo validation and the merge all run before the
     * save, so an invalid logo or a missing dashboard leaves the stored report unchanged.
     */
    public ReportResponse updateReport(SearchUser searchUser, String reportId, ReportRequest reportRequest) throws NotFoundException {
        CheckReportPermissions.create(searchUser, dbGrantService, grnRegistry).checkUpdate(reportId);
        final ReportConfiguration oldReport = reportGenerationService.getReportConfiguration(reportId);

        validateLogo(reportRequest.logoDataUrl());

        ReportConfiguration updatedReport = synchronizeConfiguration(oldReport, reportRequest, searchUser::canReadView);
        return updateReport(updatedReport, searchUser);
    }

    /**
     * Replaces only the delivery, keeping every other stored field.
     */
    public ReportResponse updateDelivery(SearchUser searchUser, String reportId, ReportDeliveryRequest reportDeliveryRequest) throws NotFoundException {
        CheckReportPermissions.create(searchUser, dbGrantService, grnRegistry).checkUpdate(reportId);
        final ReportConfiguration oldReport = reportGenerationService.getReportConfiguration(reportId);
        ReportConfiguration toSave = oldReport.toBuilder()
                .delivery(reportDeliveryRequest.delivery())
                .build();
        return updateReport(toSave, searchUser);
    }

    /**
     * Replaces only the positions as given; unlike the full update, they are not matched against
     * the report's widgets.
     */
    public ReportResponse updatePositions(SearchUser searchUser, String reportId, ReportPositionsRequest reportPositionsRequest) throws NotFoundException {
        CheckReportPermissions.create(searchUser, dbGrantService, grnRegistry).checkUpdate(reportId);
        final ReportConfiguration oldReport = reportGenerationService.getReportConfiguration(reportId);
        ReportConfiguration toSave = oldReport.toBuilder()
                .positions(reportPositionsRequest.positions())
                .build();
        return updateReport(toSave, searchUser);
    }

    /**
     * The configuration is loaded before deleting, so an unknown id fails with NotFoundException
     * and the title is still available for the recent-activity entry written afterwards.
     */
    public void delete(SearchUser searchUser, String reportId) throws NotFoundException {
        CheckReportPermissions.create(searchUser, dbGrantService, grnRegistry).checkDelete(reportId);
        final ReportConfiguration reportConfiguration = reportGenerationService.getReportConfiguration(reportId);
        reportService.delete(searchUser, reportId);
        recentActivityService.delete(reportId, GRNTypes.REPORT, reportConfiguration.title(), searchUser);
        LOG.info("Deleted report <" + reportConfiguration.id() + ">. Reason: REST request.");
    }
}
