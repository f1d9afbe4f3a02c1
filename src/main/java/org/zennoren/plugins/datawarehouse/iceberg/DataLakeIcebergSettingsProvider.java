/*
 * Turns the stored config of the active data lake backend into the settings the Iceberg catalog
 * needs. Each call to get reads the backend service afresh and builds new settings; nothing is
 * cached.
 */
package org.zennoren.plugins.datawarehouse.iceberg;

import jakarta.inject.Inject;

import org.zennoren.plugins.datawarehouse.DataLakeBackendService;
import org.zennoren.plugins.datawarehouse.backend.DataLakeBackendConfig;
import org.zennoren.plugins.datawarehouse.backend.DataLakeBackendSettingsDTO;
import org.graylog2.Configuration;
import org.graylog2.security.encryption.EncryptedValueService;

import static org.graylog2.shared.utilities.StringUtils.f;

/**
 * Builds the Iceberg settings of the currently active backend from the stored backend config.
 */
public class DataLakeIcebergSettingsProvider {
    /**
     * Source of the config that names the active backend, and of the stored backends themselves.
     */
    private final DataLakeBackendService backendService;
    /**
     * Passed to the backend settings to turn stored encrypted values into Iceberg properties.
     */
    private final EncryptedValueService encryptedValueService;
    /**
     * Only its data directory is used, and it is handed to the backend settings as a string.
     */
    private final Configuration configuration;

    @Inject
    public DataLakeIcebergSettingsProvider(DataLakeBackendService backendService,
                                           EncryptedValueService encryptedValueService,
                                           Configuration configuration) {
        this.backendService = backendService;
        this.encryptedValueService = encryptedValueService;
        this.configuration = configuration;
    }

    /**
     * @throws IllegalStateException when no backend is active or the active one is not stored
     */
    public DataLakeIcebergSettings get() {
        // Read on each call, so a change of active backend shows up on the next call.
        final String activeBackendId = backendService.getConfig().activeBackend();
        if (activeBackendId == null) {
            throw new IllegalStateException("No active Data Lake backend configured");
        }
        final DataLakeBackendConfig backend = backendService.getBackend(activeBackendId)
                .orElseThrow(() -> new IllegalStateException(f("Active Data Lake backend <%s> not found", activeBackendId)));
        final DataLakeBackendSettingsDTO settings = backend.settings();
        // A type name that maps to no known storage gives UNKNOWN instead of an error.
        return new DataLakeIcebergSettings(
                backend.id(),
                DataLakeIcebergSettings.Type.fromBackendType(settings.type()),
                settings.dataLakeLocation(),
                settings.toIcebergProperties(encryptedValueService, configuration.getDataDir().toString())
        );
    }
}
