// Host stand-in: a stored event definition, in the "event_definitions" collection.
package org.zennoren.events.processor;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import javax.annotation.Nullable;

import org.joda.time.DateTime;
import org.mongojack.Id;
import org.mongojack.ObjectId;
import org.zennoren.events.notifications.EventNotificationHandler;
import org.zennoren.events.notifications.EventNotificationSettings;

public record EventDefinitionDto(@Id @ObjectId @Nullable @JsonProperty("id") String id,
                                 @Nullable @JsonProperty("_scope") String scope,
                                 String title,
                                 @Nullable String description,
                                 @Nullable String remediationSteps,
                                 EventProcessorConfig config,
                                 boolean alert,
                                 int priority,
                                 @Nullable String eventProcedureId,
                                 List<String> keySpec,
                                 @Nullable EventNotificationSettings notificationSettings,
                                 List<EventNotificationHandler.Config> notifications,
                                 @Nullable DateTime updatedAt,
                                 @Nullable State state) implements EventDefinition {
    public EventDefinitionDto {
        keySpec = keySpec == null ? List.of() : keySpec;
        notifications = notifications == null ? List.of() : notifications;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        return builder().id(id).scope(scope).title(title).description(description).remediationSteps(remediationSteps)
                .config(config).alert(alert).priority(priority).eventProcedureId(eventProcedureId).keySpec(keySpec)
                .notificationSettings(notificationSettings).notifications(notifications).updatedAt(updatedAt).state(state);
    }

    public static class Builder {
        private String id;
        private String scope;
        private String title;
        private String description;
        private String remediationSteps;
        private EventProcessorConfig config;
        private boolean alert;
        private int priority;
        private String eventProcedureId;
        private List<String> keySpec = List.of();
        private EventNotificationSettings notificationSettings;
        private List<EventNotificationHandler.Config> notifications = List.of();
        private DateTime updatedAt;
        private State state;

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder scope(String scope) {
            this.scope = scope;
            return this;
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder description(String description) {
            this.description = description;
            return this;
        }

        public Builder remediationSteps(String remediationSteps) {
            this.remediationSteps = remediationSteps;
            return this;
        }

        public Builder config(EventProcessorConfig config) {
            this.config = config;
            return this;
        }

        public Builder alert(boolean alert) {
            this.alert = alert;
            return this;
        }

        public Builder priority(int priority) {
            this.priority = priority;
            return this;
        }

        public Builder eventProcedureId(String eventProcedureId) {
            this.eventProcedureId = eventProcedureId;
            return this;
        }

        public Builder keySpec(List<String> keySpec) {
            this.keySpec = keySpec;
            return this;
        }

        public Builder notificationSettings(EventNotificationSettings notificationSettings) {
            this.notificationSettings = notificationSettings;
            return this;
        }

        public Builder notifications(List<EventNotificationHandler.Config> notifications) {
            this.notifications = notifications;
            return this;
        }

        public Builder updatedAt(DateTime updatedAt) {
            this.updatedAt = updatedAt;
            return this;
        }

        public Builder state(State state) {
            this.state = state;
            return this;
        }

        public EventDefinitionDto build() {
            return new EventDefinitionDto(id, scope, title, description, remediationSteps, config, alert, priority,
                    eventProcedureId, keySpec, notificationSettings, notifications, updatedAt, state);
        }
    }
}
