/*
 * Serves the license REST endpoints under "licenses". They list licenses and their status, check
 * validity by subject, install, verify and delete licenses or contracts, expose traffic violation
 * and threshold state with acknowledgements, and return traffic series and metrics. Each method
 * hands its work to an injected service. Tokens go to DrawdownLicenseService when
 * isDrawdownActivationToken accepts them, and to LicenseManager otherwise. The class-level
 * annotation requires an authenticated user for every endpoint, and most endpoints add a Shiro
 * permission on top of that.
 */
package org.zennoren.plugins.license.rest;

import com.google.common.base.MoreObjects;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.mongodb.MongoException;

import io.jsonwebtoken.JwtException;
import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import jakarta.inject.Inject;
import jakarta.validation.constraints.NotBlank;
import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.net.URI;
import java.time.ZonedDateTime;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.zennoren.plugins.license.LicenseMetricsService;
import org.zennoren.plugins.license.api.License;
import org.zennoren.plugins.license.api.LicenseDailyUsage;
import org.zennoren.plugins.license.api.LicenseListEntity;
import org.zennoren.plugins.license.api.LicenseManager;
import org.zennoren.plugins.license.api.LicenseStatus;
import org.zennoren.plugins.license.drawdown.DrawdownLicenseService;
import org.zennoren.plugins.license.drawdown.threshold.TrafficThresholdService;
import org.zennoren.plugins.license.drawdown.traffic.RemainingTrafficDbService;
import org.zennoren.plugins.license.rest.model.LicenseMetricsResponse;
import org.zennoren.plugins.license.rest.model.LicenseStatusResponse;
import org.zennoren.plugins.license.rest.model.LicenseValidityResponse;
import org.zennoren.plugins.license.rest.model.TrafficLimitViolationsResponse;
import org.zennoren.plugins.license.rest.model.TrafficThresholdResponse;
import org.zennoren.plugins.license.rest.model.VerificationResult;
import org.zennoren.plugins.license.token.LicenseToken;
import org.zennoren.plugins.license.violations.TrafficLimitViolationService;
import org.zennoren.plugins.license.violations.TrafficLimitViolationSettings;
import org.graylog2.audit.AuditActor;
import org.graylog2.audit.AuditEventSender;
import org.graylog2.audit.jersey.AuditEvent;
import org.graylog2.audit.jersey.NoAuditEvent;
import org.graylog2.database.utils.MongoUtils;
import org.graylog2.plugin.rest.PluginRestResource;
import org.graylog2.rest.models.tools.responses.PageListResponse;
import org.graylog2.shared.rest.resources.RestResource;
import org.joda.time.Duration;

@Api(value = "System/Licenses", description = "Manage Graylog licenses")
@Path("licenses")
@Produces(MediaType.APPLICATION_JSON)
@RequiresAuthentication
public class LicenseResource extends RestResource implements PluginRestResource {
    private final AuditEventSender auditEventSender;
    private final LicenseManager licenseManager;
    private final TrafficLimitViolationService trafficLimitViolationService;
    private final TrafficThresholdService trafficThresholdService;
    private final DrawdownLicenseService drawdownLicenseService;
    /**
     * Read only by getRemaining, for the daily remaining-traffic series.
     */
    private final RemainingTrafficDbService remainingTrafficDbService;

    /**
     * Read only by getMetrics.
     */
    private final LicenseMetricsService licenseMetricsService;

    @Inject
    public LicenseResource(AuditEventSender auditEventSender, LicenseManager licenseManager,
                           TrafficLimitViolationService trafficLimitViolationService,
                           TrafficThresholdService trafficThresholdService,
                           DrawdownLicenseService drawdownLicenseService,
                           RemainingTrafficDbService remainingTrafficDbService,
                           LicenseMetricsService licenseMetricsService) {
        this.auditEventSender = auditEventSender;
        this.licenseManager = licenseManager;
        this.trafficLimitViolationService = trafficLimitViolationService;
        this.trafficThresholdService = trafficThresholdService;
        this.drawdownLicenseService = drawdownLicenseService;
        this.remainingTrafficDbService = remainingTrafficDbService;
        this.licenseMetricsService = licenseMetricsService;
    }

    @GET
    @Path("{licenseId}")
    @Produces(MediaType.APPLICATION_JSON)
    @Deprecated(forRemoval = true)
    @ApiOperation(value = "Show license with given ID")
    @RequiresPermissions("licenses:read")
    public License showLicense(@ApiParam(name = "licenseId", required = true)
                               @PathParam("licenseId") @NotBlank String id) {
        final Optional<License> license = licenseManager.getLicense(id);
        // A missing id becomes a 404 that names the requested id.
        return license.orElseThrow(() -> new NotFoundException("Couldn't find license with ID " + id));
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Deprecated(forRemoval = true)
    @ApiOperation(value = "Show all installed licenses")
    @RequiresPermissions("licenses:read")
    public Collection<License> showLicenses() {
        // Returns every installed license as LicenseManager lists them, with no paging.
        return licenseManager.getLicenses();
    }

    @GET
    @Path("/status")
    @Produces(MediaType.APPLICATION_JSON)
    @Deprecated(forRemoval = true)
    @ApiOperation(value = "Show status for all installed licenses")
    @RequiresPermissions("licenses:read")
    public LicenseStatusResponse showStatus(@ApiParam(name = "only_legacy", value = "Only return legacy licenses")
                                            @DefaultValue("false") @QueryParam("only_legacy") boolean onlyLegacy) {

        final Collection<LicenseStatus> licenseStatuses = licenseManager.getLicenseStatuses();
        if (onlyLegacy) {
            // Here only daily licenses count as legacy, so every other kind of license is left out
            // of the response.
            final List<LicenseStatus> legaycList = licenseStatuses.stream()
                    .filter(licenseStatus -> licenseStatus.license().isDailyLicense())
                    .toList();
            return LicenseStatusResponse.create(legaycList);
        } else {
            return LicenseStatusResponse.create(licenseStatuses);
        }
    }

    @GET
    @Path("/status/active")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Show status for currently active license")
    @RequiresPermissions("licenses:read")
    public LicenseListEntity showStatusActive() {
        // An empty result from the manager becomes a 404 instead of an empty body.
        return licenseManager.getActiveLicenseEntity().orElseThrow(() -> new NotFoundException("Couldn't find active license"));
    }

    @GET
    @Path("/status/paginated")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Show status for all installed licenses with pagination support")
    @RequiresPermissions("licenses:read")
    public PageListResponse<LicenseListEntity> showStatusPaginated(@ApiParam(name = "page") @QueryParam("page") @DefaultValue("1") int page,
                                                                   @ApiParam(name = "per_page") @QueryParam("per_page") @DefaultValue("50") int perPage,
                                                                   @ApiParam(name = "query") @QueryParam("query") @DefaultValue("") String query,
                                                                   @ApiParam(name = "filters") @QueryParam("filters") List<String> filters,
                                                                   @ApiParam(name = "sort", value = "The field to sort the result on", required = true, allowableValues = "expiration_date") @DefaultValue("expiration_date") @QueryParam("sort") String sort,
                                                                   @ApiParam(name = "order", value = "The sort direction", allowableValues = "asc, desc") @DefaultValue("asc") @QueryParam("order") String order) {
        // Query, filters, paging and sort go to LicenseManager unchanged. With the defaults that
        // means page 1 of 50, sorted by expiration_date ascending.
        return licenseManager.getLicenseStatusPaginated(query, filters, page, perPage, sort, order);
    }

    /**
     * Needs only authentication, with no permission. A subject that has no status still gets a 200
     * with the fixed NO_LICENSE body, whereas statusForSubject answers 404 in that case.
     */
    @GET
    @Path("/validity/for-subject")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Check for valid license for given subject")
    public Response validityForSubject(@ApiParam(name = "subject") @QueryParam("subject") String subject,
                                       @ApiParam(name = "bypass_cache") @DefaultValue("false") @QueryParam("bypass_cache") boolean bypassCache) {
        // Null or empty subjects are rejected first. Any other subject must still parse as a URI,
        // or URI.create throws IllegalArgumentException.
        if (Strings.isNullOrEmpty(subject)) {
            throw new BadRequestException("Missing or empty 'subject' parameter");
        }

        final Optional<LicenseStatus> status = licenseManager.getLicenseStatus(URI.create(subject), bypassCache);

        if (status.isPresent()) {
            return Response.ok(LicenseValidityResponse.create(
                    status.get().valid(),
                    status.get().expired(),
                    status.get().violated()
                    )
            ).build();
        } else {
            return Response.ok(LicenseValidityResponse.NO_LICENSE).build();
        }

    }

    @GET
    @Path("/status/for-subject")
    @Produces(MediaType.APPLICATION_JSON)
    @Deprecated(forRemoval = true)
    @ApiOperation(value = "Get license status for given subject")
    public Map<String, LicenseStatus> statusForSubject(@ApiParam(name = "subject") @QueryParam("subject") String subject,
                                                       @ApiParam(name = "bypass_cache") @DefaultValue("false") @QueryParam("bypass_cache") boolean bypassCache) {
        if (Strings.isNullOrEmpty(subject)) {
            throw new BadRequestException("Missing or empty 'subject' parameter");
        }

        // An absent status becomes a 404 that names the subject. This endpoint also needs only
        // authentication.
        final LicenseStatus status = licenseManager.getLicenseStatus(URI.create(subject), bypassCache).orElseThrow(() ->
                new NotFoundException("No license status for subject " + subject));

        // The status is wrapped under the single key "status".
        return ImmutableMap.of("status", status);
    }

    @GET
    @Path("/traffic-limit-violations")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Get info about traffic limit violations")
    @RequiresPermissions("notifications:read")
    public TrafficLimitViolationsResponse getTrafficLimitViolations() {
        // An absent violation state is passed on as null, so a response is still built when no
        // violation has been recorded.
        return TrafficLimitViolationsResponse.create(trafficLimitViolationService.getViolationState().orElse(null));
    }

    @PUT
    @Path("/traffic-limit-violations/acknowledgement")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Acknowledge traffic violations.")
    @AuditEvent(type = "license:traffic_limit_violation:acknowledged")
    @RequiresPermissions("notifications:delete")
    public Response acknowledgeTrafficLimitViolations() {
        // Answers 204 with no body once the acknowledgement is stored.
        trafficLimitViolationService.acknowledge();
        return Response.noContent().build();
    }

    @GET
    @Path("/traffic-threshold")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Get info about traffic threshold warning.")
    @RequiresPermissions("notifications:read")
    public TrafficThresholdResponse getTrafficThreshold() {
        // As with violations, an absent threshold state is passed on as null.
        return TrafficThresholdResponse.create(trafficThresholdService.getState().orElse(null));
    }

    @PUT
    @Path("/traffic-threshold/acknowledgement")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Acknowledge traffic threshold warning.")
    @AuditEvent(type = "license:traffic_threshold:acknowledged")
    @RequiresPermissions("notifications:delete")
    public Response acknowledgeTrafficThreshold() {
        // Answers 204 with no body once the threshold warning is acknowledged.
        trafficThresholdService.acknowledge();
        return Response.noContent().build();
    }

    @GET
    @Path("/traffic-limit-violations/settings")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation("Get settings for traffic limit violations")
    @RequiresPermissions("clusterconfigentry:read")
    public TrafficLimitViolationSettings getTrafficLimitViolationSettings() {
        return trafficLimitViolationService.getSettings();
    }

    @PUT
    @Path("/traffic-limit-violations/settings")
    @ApiOperation("Update settings for traffic limit violations")
    @AuditEvent(type = "license:traffic_limit_violation_settings:update")
    @RequiresPermissions("clusterconfigentry:edit")
    public Response putTrafficLimitViolationSettings(@ApiParam(name = "settings", required = true)
                                                     TrafficLimitViolationSettings settings) {
        // The settings are saved as received, with no checks here, and the call answers 204.
        trafficLimitViolationService.saveSettings(settings);
        return Response.noContent().build();
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Install new license")
    @AuditEvent(type = "license:license:create")
    @RequiresPermissions("licenses:create")
    public LicenseToken uploadLicense(@ApiParam(name = "license", required = true)
                               @NotBlank String token) {
        // Drawdown activation tokens are handled entirely by DrawdownLicenseService, which returns
        // its own LicenseToken. Every other token is saved by LicenseManager, and the result is
        // cast to LicenseDailyUsage and reshaped by toLicenseToken. Only JwtException and
        // MongoException are caught, so any other failure, including a failed cast, reaches the
        // caller.
        try {
            if (drawdownLicenseService.isDrawdownActivationToken(token)) {
                return drawdownLicenseService.handleLicense(token);
            }
            return toLicenseToken((LicenseDailyUsage) licenseManager.saveLicense(token));
        } catch (JwtException e) {
            // Any JwtException becomes a 400 that carries the library's message.
            throw new BadRequestException("Unable to use invalid license: " + e.getMessage(), e);
        } catch (MongoException e) {
            // A duplicate-key error means the license is already stored and is reported as a 400.
            // Every other MongoException is rethrown unchanged.
            if (MongoUtils.isDuplicateKeyError(e)) {
                throw new BadRequestException("License already exists!");
            }
            throw e;
        }
    }

    @POST
    @Path("verify")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Verify a license without saving")
    @NoAuditEvent("only verify a license, no changes made in the system")
    @RequiresPermissions("licenses:create")
    public VerificationResult verifyLicense(@ApiParam(name = "license", required = true)
                               @NotBlank String token) {
        // Never throws. Any exception from parsing, the cast or the lookups becomes a result with
        // no token and an error message. When the exception has no message, its class name is
        // used.
        try {
            if (drawdownLicenseService.isDrawdownActivationToken(token)) {
                final LicenseToken licenseToken = drawdownLicenseService.parseToken(token);
                // For drawdown tokens, expiry is checked before existence, so an expired token
                // that is already installed is reported as expired.
                if(licenseToken.isExpired()){
                    return VerificationResult.createExpirationResult(licenseToken.expirationDate(), drawdownLicenseService.parseToken(token));
                }
                //else if token already exists
                final Optional<String> errMsg = drawdownLicenseService.tokenExists(token);
                // A present message from tokenExists means the drawdown token is already known,
                // and the parsed token is returned with that message.
                if(errMsg.isPresent()){
                    return VerificationResult.create(licenseToken, errMsg.get());
                }
                //all good.
                return VerificationResult.create(drawdownLicenseService.parseToken(token), null);
            }

            // If parseLicense yields something other than a LicenseDailyUsage, the cast throws
            // ClassCastException, which the catch below turns into an error result.
            final LicenseDailyUsage license = (LicenseDailyUsage) licenseManager.parseLicense(token);
            // For daily licenses the order is reversed, so an installed license is reported as
            // existing even when it has also expired.
            if (licenseManager.getLicense(license.id()).isPresent()) {
                return VerificationResult.create(toLicenseToken(license), "License already exists!");
            } else if (license.isExpired()) {
                return VerificationResult.createExpirationResult(license.expirationDate(), toLicenseToken(license));
            }

            return VerificationResult.create(toLicenseToken(license), null);
        } catch (Exception e) {
            return VerificationResult.create(null, "Unable to parse license. Check if required fields are missing: "
                    + MoreObjects.firstNonNull(e.getMessage(), e.getClass().getCanonicalName()));
        }
    }

    @DELETE
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Delete license and/or contract with given ID")
    @AuditEvent(type = "license:license:delete")
    @RequiresPermissions("licenses:delete")
    public void deleteLicense(@ApiParam(name = "license_id", required = false)
                              @QueryParam("license_id") @Nullable String licenseId,
                              @ApiParam(name = "contract_id", required = false)
                               @QueryParam("contract_id") @Nullable String contractId) {
        // The audit context holds only the ids actually supplied. A request with neither id still
        // sends an audit event with an empty context before the 400 below.
        Map<String, Object> auditContext = new HashMap<>();
        if(licenseId != null) {
            auditContext.put("license_id", licenseId);
        }
        if(contractId != null){
            auditContext.put("contract_id", contractId);
        }

        // The delete request is audited before anything is removed, so the request is recorded
        // even if the removal later fails.
        auditEventSender.success(AuditActor.user(getCurrentUser().getName()), "license:license:delete_request", auditContext);

        // A contract id takes precedence, so when both ids are given only the contract is removed
        // and licenseId is ignored.
        if(contractId != null){
            licenseManager.removeContract(contractId);
            // The license status is rechecked after the removal, and for contracts the drawdown
            // service's checkout then runs as well.
            licenseManager.checkStatus();
            drawdownLicenseService.checkout();
            return ;
        }

        if(licenseId != null) {
            licenseManager.removeLicense(licenseId);
            licenseManager.checkStatus();
            return;
        }

        throw new BadRequestException("License ID or contract ID is required");
    }

    /**
     * Copies only the id, issuer, subject, audience and date claims of a daily license into a
     * LicenseToken. Both upload and verify use it, so their daily-license responses share one
     * shape.
     */
    private LicenseToken toLicenseToken(LicenseDailyUsage license) {
        return LicenseToken.builder()
                .id(license.id())
                .issuer(license.issuer())
                .subject(license.subject())
                .audience(license.audience())
                .issueDate(license.issueDate())
                .expirationDate(license.expirationDate())
                .notBeforeDate(license.notBeforeDate())
                .build();
    }

    @GET
    @Path("traffic-remaining")
    @ApiOperation(value = "Get the time series data for remaining provisioned traffic")
    public Map<ZonedDateTime, Long> getRemaining(
            @ApiParam(name = "days", value = "For how many days the traffic stats should be returned") @QueryParam("days") @DefaultValue("30") int days,
            @ApiParam(name = "includeToday", value = "Whether the traffic should include up to the current date/time (in UTC).") @QueryParam("includeToday") @DefaultValue("true") boolean includeToday) {
        // days becomes a whole-day Duration, which RemainingTrafficDbService reads back with
        // getStandardDays. The series covers that many days before today, plus today when
        // includeToday is set. Only authentication is required.
        return remainingTrafficDbService.remainingOfLastDays(Duration.standardDays(days), includeToday);
    }

    @GET
    @Path("metrics")
    @ApiOperation(value = "Get the stats for consumed and remaining provisioned traffic")
    public LicenseMetricsResponse getMetrics() {
        // Like getRemaining, this endpoint needs only authentication, with no permission check.
        return licenseMetricsService.getMetrics();
    }
}
