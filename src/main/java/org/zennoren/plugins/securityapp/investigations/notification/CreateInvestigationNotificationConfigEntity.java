/*
 * Content pack form of the create-investigation notification config. The type name stays a plain
 * string, while every other setting is held as a ValueReference. AutoValue generates the
 * implementation and its builder: values are set through builder() or toBuilder() and then fixed
 * by build().
 */
package org.zennoren.plugins.securityapp.investigations.notification;

import com.google.auto.value.AutoValue;

import javax.annotation.Nullable;

import org.graylog2.contentpacks.model.entities.references.ValueReference;

/**
 * The content pack form of {@link CreateInvestigationNotificationConfig}.
 */
@AutoValue
public abstract class CreateInvestigationNotificationConfigEntity {
    public abstract String type();

    public abstract ValueReference createNewInvestigation();

    @Nullable
    public abstract ValueReference investigationPriority();

    @Nullable
    public abstract ValueReference investigationStatus();

    @Nullable
    public abstract ValueReference investigationAssignedTo();

    @Nullable
    public abstract ValueReference investigationId();

    public static Builder builder() {
        return new AutoValue_CreateInvestigationNotificationConfigEntity.Builder();
    }

    /**
     * The builder is generated, so it starts with every value of this entity already set.
     */
    public abstract Builder toBuilder();

    @AutoValue.Builder
    public abstract static class Builder {
        public abstract Builder type(String type);

        public abstract Builder createNewInvestigation(ValueReference createNewInvestigation);

        public abstract Builder investigationPriority(ValueReference investigationPriority);

        public abstract Builder investigationStatus(ValueReference investigationStatus);

        public abstract Builder investigationAssignedTo(ValueReference investigationAssignedTo);

        public abstract Builder investigationId(ValueReference investigationId);

        public abstract CreateInvestigationNotificationConfigEntity build();
    }
}
