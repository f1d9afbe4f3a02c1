package org.zennoren.plugins.securityapp.investigations.notification;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nullable;

import org.zennoren.events.notifications.EventNotificationConfig;

/**
 * The notification that puts an event into an investigation: a new one with the given priority, status and assignee,
 * or, when no new one is to be made, the configured one.
 */
public record CreateInvestigationNotificationConfig(@JsonProperty("type") String type,
                                                    @JsonProperty("create_new_investigation") boolean createNewInvestigation,
                                                    @JsonProperty("investigation_id") @Nullable String investigationId,
                                                    @JsonProperty("investigation_priority") @Nullable Integer investigationPriority,
                                                    @JsonProperty("investigation_status") @Nullable String investigationStatus,
                                                    @JsonProperty("investigation_assigned_to") @Nullable String investigationAssignedTo)
        implements EventNotificationConfig {
    public static final String TYPE_NAME = "create-investigation-notification-v1";
}
