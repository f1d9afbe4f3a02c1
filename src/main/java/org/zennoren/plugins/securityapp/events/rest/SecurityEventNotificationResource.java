/*
 * Fires a configured event notification for existing security events, either one event per call or
 * many in one call, and delegates the work to SecurityEventNotificationService along with the
 * request's subject. The single-event form maps service failures onto HTTP errors. The bulk form
 * first checks permission for every event, then records an OK or FAILURE result for each event
 * instead of stopping at the first error.
 */
package org.zennoren.plugins.securityapp.events.rest;

import com.codahale.metrics.annotation.Timed;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import jakarta.inject.Inject;
import jakarta.validation.constraints.NotBlank;
import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.zennoren.plugins.license.api.annotation.RequiresLicense;
import org.zennoren.plugins.securityapp.events.EventNotificationFailure;
import org.zennoren.plugins.securityapp.events.SecurityEventNotificationService;
import org.graylog2.audit.jersey.AuditEvent;
import org.graylog2.plugin.rest.PluginRestResource;
import org.graylog2.shared.rest.resources.RestResource;
import org.graylog2.shared.utilities.ExceptionUtils;

@Api(value = "SecurityApp/SecurityEventNotifications", description = "Security-specific Event Notifications")
@Path("/security_events/notifications")
@RequiresAuthentication
@Produces(MediaType.APPLICATION_JSON)
@RequiresLicense(message = "A valid Security license was not found.", subject = "/license/security")
public class SecurityEventNotificationResource extends RestResource implements PluginRestResource {

    private final SecurityEventNotificationService notificationService;

    @Inject
    public SecurityEventNotificationResource(SecurityEventNotificationService notificationService) {
        this.notificationService = notificationService;
    }

    /**
     * Shiro requires the caller to hold both listed permissions. An EventNotificationFailure
     * becomes a 500 and an IllegalArgumentException a 404, each carrying the root-cause message,
     * matching the documented 404 responses for an unknown event or notification.
     */
    @POST
    @Timed
    @Path("/{eventId}/{notificationId}")
    @ApiOperation("Trigger an alert for an existing event")
    @ApiResponses(value = {
            @ApiResponse(code = 404, message = "Unable to find security event."),
            @ApiResponse(code = 404, message = "Unable to find notification."),
            @ApiResponse(code = 500, message = "Failed to trigger event notification.")
    })
    @RequiresPermissions({
            SecurityEventPermissions.SECURITY_EVENT_EXECUTE_NOTIFICATIONS,
            SecurityEventPermissions.SECURITY_EVENT_CREATE
    })
    @AuditEvent(type = "security_event_notifications:event:execute")
    public SecurityEventNotificationResponse executeForEvent(@ApiParam(name = "eventId") @PathParam("eventId") @NotBlank final String eventId,
                                                             @ApiParam(name = "notificationId") @PathParam("notificationId") @NotBlank final String notificationId) {
        try {
            return notificationService.executeNotificationForSecurityEvent(eventId, notificationId, getSubject());
        } catch (EventNotificationFailure e) {
            throw new InternalServerErrorException(ExceptionUtils.getRootCauseMessage(e), e);
        } catch (IllegalArgumentException e) {
            throw new NotFoundException(ExceptionUtils.getRootCauseMessage(e), e);
        }
    }

    /**
     * Event IDs arrive as a set, so each ID is notified at most once and the keys of the result
     * map never collide.
     */
    public record BulkSecurityEventNotificationRequest(Set<String> eventIds, String notificationId) {
}

    @POST
    @Timed
    @ApiOperation("Trigger notifications for multiple existing events")
    @AuditEvent(type = "security_event_notifications:event:execute")
    public Map<String, SecurityEventNotificationResult> executeForEvents(@ApiParam(name = "JSON Body") BulkSecurityEventNotificationRequest request) {

        // we must do a permission check for all events here
        for (String eventId : request.eventIds()) {
            // Every check runs before any notification is sent, so if a check throws for one ID,
            // the request ends with nothing triggered.
            checkPermission(
                    SecurityEventPermissions.SECURITY_EVENT_EXECUTE_NOTIFICATIONS,
                    eventId);
        }

        // Failures are recorded in the map rather than thrown. An unknown ID or a failed
        // notification yields FAILURE with the root-cause message and a null response, while OK
        // entries carry the service response and a null message. An empty ID set returns an empty
        // map.
        return request.eventIds().stream()
                .collect(Collectors.toMap(eventId -> eventId, eventId -> {
                    try {
                        final SecurityEventNotificationResponse response = notificationService.executeNotificationForSecurityEvent(eventId, request.notificationId(), getSubject());
                        return new SecurityEventNotificationResult(SecurityEventNotificationResult.Status.OK, response, null);
                    } catch (EventNotificationFailure | IllegalArgumentException e) {
                        return new SecurityEventNotificationResult(SecurityEventNotificationResult.Status.FAILURE, null, ExceptionUtils.getRootCauseMessage(e));
                    }
                }));
    }
}
