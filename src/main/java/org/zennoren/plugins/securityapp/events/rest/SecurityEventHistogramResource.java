/*
 * Serves REST endpoints that chart security events. One endpoint counts alerts and events over
 * time, and two others count events by tactic and by technique. Each has an export twin that
 * reruns the same query and reshapes the result into a header row plus data rows for
 * RestTools.respondWithFile. Every export calls its JSON endpoint method directly, so both go
 * through the same filtering and subject handling. The tactic and technique endpoints depend on
 * lookup tables reported by MitreStatusService: checkPrerequisites turns their absence into a 503,
 * and the status endpoint reports the same check as a boolean so a client can test before calling.
 */
package org.zennoren.plugins.securityapp.events.rest;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import jakarta.inject.Inject;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.ServiceUnavailableException;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.zennoren.events.search.EventsHistogramResult;
import org.zennoren.plugins.license.api.annotation.RequiresLicense;
import org.zennoren.plugins.securityapp.events.SecurityEventService;
import org.zennoren.plugins.securityapp.investigations.rest.InvestigationResource;
import org.zennoren.plugins.securityapp.mitre.service.MitreStatusService;
import org.zennoren.plugins.views.search.searchtypes.export.ExportTabularResultResponse;
import org.graylog2.audit.jersey.NoAuditEvent;
import org.graylog2.plugin.database.users.User;
import org.graylog2.plugin.rest.PluginRestResource;
import org.graylog2.rest.RestTools;
import org.graylog2.shared.rest.resources.RestResource;
import org.joda.time.DateTimeZone;

/**
 * Authentication and the security license are enforced at class level, so each export request is
 * covered on its own even though it reaches the query through a plain Java call to another
 * endpoint method.
 */
@Api(value = "SecurityApp/SecurityEvents/Histogram", description = "Histograms for Security Events")
@Path("/security_events/histogram")
@RequiresAuthentication
@Produces(MediaType.APPLICATION_JSON)
@RequiresLicense(message = "A valid Security license was not found.", subject = "/license/security")
public class SecurityEventHistogramResource extends RestResource implements PluginRestResource {
    /**
     * Runs every search behind these endpoints; each request also passes it the Shiro subject of
     * the caller.
     */
    private final SecurityEventService securityEventService;
    /**
     * Read on every tactic and technique request and on status, so a lookup table added or removed
     * at runtime takes effect on the next call.
     */
    private final MitreStatusService mitreStatusService;

    @Inject
    public SecurityEventHistogramResource(SecurityEventService securityEventService, MitreStatusService mitreStatusService) {
        this.securityEventService = securityEventService;
        this.mitreStatusService = mitreStatusService;
    }

    /**
     * Reports usable=false when the lookup tables are missing instead of failing, so a client can
     * hide the tactic and technique views rather than receive a 503 from them.
     */
    @GET
    @Path("/status")
    @ApiOperation("Check prerequisites of tactics/techniques histogram")
    public EventsHistogramStatus status() {
        return new EventsHistogramStatus(mitreStatusService.requiredLookupTablesPresent());
    }

    public record EventsHistogramStatus(boolean usable) {
    }

    /**
     * Uses the calling user's time zone, not request.timezone(). The Joda zone ID is converted to
     * a java.time ZoneId, and a missing user or missing user zone empties the Optional so UTC is
     * used. For example, a user set to Europe/Berlin gets buckets in that zone, while a call with
     * no current user gets UTC.
     */
    @POST
    @Path("/alerts")
    @ApiOperation("Build histogram of events over time")
    @NoAuditEvent("Doesn't change any data, only searches for events")
    public EventsHistogramResult histogram(@ApiParam(name = "JSON body") SecurityEventsSearchRequest request) {

        // Create time zone
        final ZoneId timezone = Optional.ofNullable(getCurrentUser())
                .map(User::getTimeZone)
                .map(DateTimeZone::getID)
                .map(ZoneId::of)
                .orElse(ZoneId.of("UTC"));

        return securityEventService.histogram(request, getSubject(), timezone);
    }

    /**
     * The Accept header selects the output format through InvestigationResource.exportMediaType,
     * and the path segment becomes the download file name. Because histogram is called directly,
     * the export uses the same user time zone as the chart.
     */
    @ApiOperation("Export histogram data")
    @POST
    @NoAuditEvent("Exporting histogram data does not need audit event")
    @Produces({"text/csv", MediaType.APPLICATION_JSON, "application/yaml", MediaType.APPLICATION_XML, "application/vnd.ms-excel"})
    @Path("/alerts/{filename}")
    public Response exportHistogram(@ApiParam(name = "JSON body") SecurityEventsSearchRequest request,
                                    @HeaderParam(HttpHeaders.ACCEPT) String mediaType,
                                    @ApiParam("filename") @PathParam("filename") String filename) {

        // Run the same query as was done for the original table
        final EventsHistogramResult results = histogram(request);

        // Column order must match the value order in each DataRow below: date, alert count, event
        // count.
        final List<String> headers = List.of("Date", "Alerts", "Events");

        // Each series is indexed by bucket start so the two can be joined by date.
        // Collectors.toMap throws IllegalStateException if one series holds two buckets with the
        // same start date.
        final Map<ZonedDateTime, Long> alerts = results.buckets().alerts().stream().collect(Collectors.toMap(EventsHistogramResult.Bucket::startDate, EventsHistogramResult.Bucket::count));
        final Map<ZonedDateTime, Long> events = results.buckets().events().stream().collect(Collectors.toMap(EventsHistogramResult.Bucket::startDate, EventsHistogramResult.Bucket::count));

        // Merges the bucket dates of both series into one ascending timeline, and distinct removes
        // dates present in both. For example, alert dates {10:00, 11:00} and event dates {11:00,
        // 12:00} give [10:00, 11:00, 12:00]. The ordering comes from ZonedDateTime.compareTo,
        // which compares the instant first.
        final List<ZonedDateTime> dates = Stream.concat(alerts.keySet().stream(), events.keySet().stream())
                .sorted(Comparator.comparing(b -> b))
                .distinct()
                .toList();

        // Builds one row per timeline date, reading that date's count from the alerts map and then
        // from the events map.
        final List<ExportTabularResultResponse.DataRow> rows = dates.stream()
                .map(date -> new ExportTabularResultResponse.DataRow(List.of(date, alerts.get(date), events.get(date))))
                .toList();

        final ExportTabularResultResponse tabularResponse = new ExportTabularResultResponse(headers, rows);

        return RestTools.respondWithFile(filename, tabularResponse, InvestigationResource.exportMediaType(mediaType)).build();
    }

    public record TacticsHistogramResponse(List<SecurityEventService.HistogramTactic> tactics) {
    }

    /**
     * Unlike histogram, the zone comes from request.timezone(), and an absent alerts filter
     * defaults to INCLUDE before being converted for the service. Page, page size, query, filter
     * and sort values are passed through unchanged.
     */
    @POST
    @Path("/tactics")
    @ApiOperation("Provide histogram of events over Mitre Att&ck tactics/techniques")
    @NoAuditEvent("Doesn't change any data, only searches for events")
    public TacticsHistogramResponse tacticsHistogram(@ApiParam(name = "JSON body") SecurityEventsSearchRequest request) {
        // Fails with 503 before any search runs when the lookup tables are missing.
        checkPrerequisites();

        final List<SecurityEventService.HistogramTactic> tactics = securityEventService.tacticsHistogram(
                request.page(),
                request.perPage(),
                request.timerange(),
                request.filter().alerts().orElse(SecurityEventsFilter.Alerts.INCLUDE).toAlerts(),
                request.query(),
                request.filter(),
                request.sortBy(),
                request.sortDirection(),
                request.timezone().getID(),
                getSubject()
        );
        return new TacticsHistogramResponse(tactics);
    }

    /**
     * Exports only the page of tactics that the request selects, since it reuses tacticsHistogram
     * with the same page and perPage values.
     */
    @ApiOperation("Export Tactics histogram data")
    @POST
    @NoAuditEvent("Exporting Tactics histogram data does not need audit event")
    @Produces({"text/csv", MediaType.APPLICATION_JSON, "application/yaml", MediaType.APPLICATION_XML, "application/vnd.ms-excel"})
    @Path("/tactics/{filename}")
    public Response exportTacticsHistogram(@ApiParam(name = "JSON body") SecurityEventsSearchRequest request,
                                           @HeaderParam(HttpHeaders.ACCEPT) String mediaType,
                                           @ApiParam("filename") @PathParam("filename") String filename) {
        checkPrerequisites();

        // Run the same query as was done for the original table
        final TacticsHistogramResponse results = tacticsHistogram(request);

        final List<String> headers = List.of("Id", "Tactic", "Count");

        // A tactic whose id is "Other" gets the literal "Other" in the name column instead of its
        // tactic value, and its count is boxed to Long for the row.
        final List<ExportTabularResultResponse.DataRow> rows = results.tactics().stream()
                .map(tactic -> new ExportTabularResultResponse.DataRow(List.of(tactic.id(), tactic.id().equals("Other") ? "Other" : tactic.tactic(), Long.valueOf(tactic.count()))))
                .toList();

        final ExportTabularResultResponse tabularResponse = new ExportTabularResultResponse(headers, rows);

        return RestTools.respondWithFile(filename, tabularResponse, InvestigationResource.exportMediaType(mediaType)).build();
    }

    public record TechniquesHistogramResponse(List<SecurityEventService.HistogramTechnique> techniques) {
    }

    /**
     * Mirrors tacticsHistogram argument for argument but asks the service for technique buckets.
     * The same prerequisite check, alerts default and request zone apply.
     */
    @POST
    @Path("/techniques")
    @ApiOperation("Provide histogram of events over Mitre Att&ck tactics/techniques")
    @NoAuditEvent("Doesn't change any data, only searches for events")
    public TechniquesHistogramResponse techniquesHistogram(@ApiParam(name = "JSON body") SecurityEventsSearchRequest request) {
        checkPrerequisites();

        final List<SecurityEventService.HistogramTechnique> techniques = securityEventService.techniquesHistogram(
                request.page(),
                request.perPage(),
                request.timerange(),
                request.filter().alerts().orElse(SecurityEventsFilter.Alerts.INCLUDE).toAlerts(),
                request.query(),
                request.filter(),
                request.sortBy(),
                request.sortDirection(),
                request.timezone().getID(),
                getSubject()
        );
        return new TechniquesHistogramResponse(techniques);
    }

    /**
     * Same shape as the tactics export, with a Technique column in place of Tactic, and likewise
     * limited to the requested page.
     */
    @ApiOperation("Export Techniques histogram data")
    @POST
    @NoAuditEvent("Exporting Techniques histogram data does not need audit event")
    @Produces({"text/csv", MediaType.APPLICATION_JSON, "application/yaml", MediaType.APPLICATION_XML, "application/vnd.ms-excel"})
    @Path("/techniques/{filename}")
    public Response exportTechniquesHistogram(@ApiParam(name = "JSON body") SecurityEventsSearchRequest request,
                                              @HeaderParam(HttpHeaders.ACCEPT) String mediaType,
                                              @ApiParam("filename") @PathParam("filename") String filename) {
        checkPrerequisites();

        // Run the same query as was done for the original table
        final TechniquesHistogramResponse results = techniquesHistogram(request);

        final List<String> headers = List.of("Id", "Technique", "Count");

        // As with tactics, an "Other" id puts "Other" in the name column in place of the technique
        // value.
        final List<ExportTabularResultResponse.DataRow> rows = results.techniques.stream()
                .map(technique -> new ExportTabularResultResponse.DataRow(List.of(technique.id(), technique.id().equals("Other") ? "Other" : technique.technique(), Long.valueOf(technique.count()))))
                .toList();

        final ExportTabularResultResponse tabularResponse = new ExportTabularResultResponse(headers, rows);

        return RestTools.respondWithFile(filename, tabularResponse, InvestigationResource.exportMediaType(mediaType)).build();
    }

    /**
     * Shared guard of the tactic and technique endpoints; ServiceUnavailableException becomes an
     * HTTP 503 carrying this message.
     */
    private void checkPrerequisites() {
        if (!mitreStatusService.requiredLookupTablesPresent()) {
            throw new ServiceUnavailableException("Security Event Tactics/Techniques Histogram unavailable - please install an Illuminate bundle!");
        }
    }
}
