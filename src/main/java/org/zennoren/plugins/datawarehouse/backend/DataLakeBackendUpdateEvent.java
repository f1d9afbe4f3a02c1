package org.zennoren.plugins.datawarehouse.backend;

import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.annotation.Nullable;

/**
 * Tells which backend is active: forBackend maps a present config to enabled with its id and
 * title, and maps null to the disabled form, whose id and title are both null.
 */
public record DataLakeBackendUpdateEvent(@JsonProperty("enabled") boolean enabled,
                                         @Nullable @JsonProperty("backend_id") String backendId,
                                         @Nullable @JsonProperty("backend_title") String backendTitle) {
    public static DataLakeBackendUpdateEvent forBackend(@Nullable DataLakeBackendConfig backendConfig) {
        if (backendConfig == null) {
            return DataLakeBackendUpdateEvent.disabled();
        }
        return new DataLakeBackendUpdateEvent(true, backendConfig.id(), backendConfig.title());
    }

    public static DataLakeBackendUpdateEvent disabled() {
        return new DataLakeBackendUpdateEvent(false, null, null);
    }
}
