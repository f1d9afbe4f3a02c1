/*
 * Holds the one cluster-wide switch for investigations, whether assignment mails go out,
 * serialized as enable_assignment_notifications. Callers start from getDefault when nothing is
 * stored, and change a stored value by copying it through toBuilder, setting the flag and calling
 * build.
 */
package org.zennoren.plugins.securityapp.investigations.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The investigations' cluster-wide settings.
 */
public record InvestigationsConfig(@JsonProperty("enable_assignment_notifications") boolean enableAssignmentNotifications) {
    /**
     * Fallback when no setting is stored: notifications stay off, so the mail service sends
     * nothing.
     */
    public static InvestigationsConfig getDefault() {
        return new InvestigationsConfig(false);
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        return builder()
                .enableAssignmentNotifications(enableAssignmentNotifications);
    }

    /**
     * The flag starts false, so build() on a fresh builder gives the same value as getDefault().
     */
    public static class Builder {
        private boolean enableAssignmentNotifications;

        public Builder enableAssignmentNotifications(boolean enableAssignmentNotifications) {
            this.enableAssignmentNotifications = enableAssignmentNotifications;
            return this;
        }

        public InvestigationsConfig build() {
            return new InvestigationsConfig(enableAssignmentNotifications);
        }
    }
}
