/*
 * A one-time migration that claims the configured active data lake backend for this cluster. It
 * reads the warehouse config, looks up the backend stored under the active ID, and passes that
 * backend's settings to a validator together with this cluster's ID. If there is no active
 * backend, or no backend is stored under the ID, nothing is claimed, but the migration is still
 * marked as succeeded. An access failure aborts the run before the marker is written, so the claim
 * is tried again on the next run.
 */
package org.zennoren.plugins.datawarehouse.migration;

import jakarta.inject.Inject;

import java.time.ZonedDateTime;
import java.util.Objects;
import java.util.Optional;

import org.zennoren.plugins.datawarehouse.DataLakeBackendService;
import org.zennoren.plugins.datawarehouse.DataWarehouseConfig;
import org.zennoren.plugins.datawarehouse.backend.DataLakeBackendConfig;
import org.zennoren.plugins.datawarehouse.backendaccess.BackendAccessException;
import org.zennoren.plugins.datawarehouse.backendaccess.BackendAccessValidator;
import org.zennoren.plugins.datawarehouse.backendaccess.BackendAccessValidatorFactory;
import org.graylog2.migrations.Migration;
import org.graylog2.plugin.cluster.ClusterConfigService;
import org.graylog2.plugin.cluster.ClusterId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class V20250314105000_AssignBackendToCluster extends Migration {

    private static final Logger LOG = LoggerFactory.getLogger(V20250314105000_AssignBackendToCluster.class);

    private final DataLakeBackendService dataLakeBackendService;
    private final BackendAccessValidatorFactory backendAccessValidatorFactory;
    private final ClusterConfigService clusterConfigService;

    @Inject
    public V20250314105000_AssignBackendToCluster(DataLakeBackendService dataLakeBackendService,
                                                  BackendAccessValidatorFactory backendAccessValidatorFactory,
                                                  ClusterConfigService clusterConfigService) {
        this.dataLakeBackendService = dataLakeBackendService;
        this.backendAccessValidatorFactory = backendAccessValidatorFactory;
        this.clusterConfigService = clusterConfigService;
    }

    @Override
    public ZonedDateTime createdAt() {
        return ZonedDateTime.parse("2025-03-14T10:50:00Z");
    }

    @Override
    public void upgrade() {
        // The marker check comes first, so a completed claim is never repeated.
        if (alreadySucceeded()) {
            return;
        }

        DataWarehouseConfig config = dataLakeBackendService.getConfig();
        // A null ID means no backend is configured. The else branch only logs, and the marker is
        // still written below.
        if (config.activeBackend() != null) {
            LOG.debug("Found active backend, id {}.", config.activeBackend());
            // An ID with no stored backend gives an empty Optional. The lambda is skipped and the
            // run counts as succeeded.
            Optional<DataLakeBackendConfig> backend = dataLakeBackendService.getBackend(config.activeBackend());
            backend.ifPresent(conf -> {
                BackendAccessValidator validator = backendAccessValidatorFactory.create(conf.settings());
                try {
                    // The cluster ID is read from cluster config at the moment of the claim and
                    // handed to the validator unchanged.
                    ClusterId clusterId = clusterConfigService.get(ClusterId.class);
                    validator.assertAssignmentOrClaimBackend(clusterId);
                    LOG.info("Successfully claimed backend \"{}\" for cluster (id {}).", conf.settings(), clusterId);
                } catch (BackendAccessException e) {
                    // This exception leaves upgrade() before markMigrationSucceeded(). With no
                    // marker written, the whole migration runs again on the next attempt.
                    throw new IllegalStateException("Could not access backend for claiming it for this cluster.", e);
                }
            });
        } else {
            LOG.info("No active backend found, nothing to do.");
        }
        // Reached on both branches, including when the backend lookup was empty.
        markMigrationSucceeded();
    }

    private boolean alreadySucceeded() {
        return Objects.nonNull(clusterConfigService.get(MigrationSucceeded.class));
    }

    private void markMigrationSucceeded() {
        clusterConfigService.write(new MigrationSucceeded());
    }

    /**
     * A fieldless record: only its presence in cluster config matters.
     */
    public record MigrationSucceeded() {}
}
