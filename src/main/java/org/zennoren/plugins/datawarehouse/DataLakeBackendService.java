/*
 * Contract for Data Lake backend management. It covers reading and writing the warehouse
 * configuration, checking whether the feature is enabled, and listing, saving, finding and
 * deleting backend configurations, with lookups returning Optional.
 */
package org.zennoren.plugins.datawarehouse;

import jakarta.validation.constraints.NotNull;

import java.util.List;
import java.util.Optional;

import org.zennoren.plugins.datawarehouse.backend.DataLakeBackendConfig;

public interface DataLakeBackendService {
    String COLLECTION_NAME = "data_warehouse_backends";

    DataWarehouseConfig getConfig();

    boolean isEnabled();

    /**
     * Checks enablement against the given configuration instead of the one the service holds.
     */
    boolean isEnabled(DataWarehouseConfig config);

    DataWarehouseConfig writeConfig(@NotNull DataWarehouseConfig newConfig);

    List<DataLakeBackendConfig> allBackends();

    DataLakeBackendConfig saveBackend(final DataLakeBackendConfig newConfig);

    Optional<DataLakeBackendConfig> getBackend(final String backendId);

    Optional<DataLakeBackendConfig> findBackendByTitle(final String title);

    Optional<DataLakeBackendConfig> deleteBackend(final String backendId);
}
