/*
 * Stores Data Lake backend definitions in a MongoDB collection and tracks which one is active
 * through the cluster config. Activating or saving a backend first tests access with a validator
 * built from its settings, then asserts that the backend is assigned to this cluster's ID or
 * claims it. Deleting a backend instead removes that cluster assignment. Switching away from the
 * active backend, and deleting a backend, are both refused while the catalog still holds archive
 * entries for it. Changes that affect the active backend are posted on the cluster event bus after
 * they are written.
 */
package org.zennoren.plugins.datawarehouse;

import com.mongodb.client.model.Filters;
import com.mongodb.client.model.IndexOptions;
import com.mongodb.client.model.Indexes;
import com.mongodb.client.result.InsertOneResult;

import jakarta.inject.Inject;
import jakarta.validation.constraints.NotNull;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.zennoren.plugins.datawarehouse.backend.DataLakeBackendConfig;
import org.zennoren.plugins.datawarehouse.backend.DataLakeBackendSettingsDTO;
import org.zennoren.plugins.datawarehouse.backend.DataLakeBackendUpdateEvent;
import org.zennoren.plugins.datawarehouse.backendaccess.BackendAccessException;
import org.zennoren.plugins.datawarehouse.backendaccess.BackendAccessValidator;
import org.zennoren.plugins.datawarehouse.backendaccess.BackendAccessValidatorFactory;
import org.graylog2.database.MongoCollection;
import org.graylog2.database.MongoCollections;
import org.graylog2.database.utils.MongoUtils;
import org.graylog2.events.ClusterEventBus;
import org.graylog2.plugin.cluster.ClusterConfigService;
import org.graylog2.plugin.cluster.ClusterId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static org.graylog2.shared.utilities.StringUtils.f;

public class DataLakeDBBackendService implements DataLakeBackendService {
    private static final Logger LOG = LoggerFactory.getLogger(DataLakeDBBackendService.class);

    private final MongoCollection<DataLakeBackendConfig> collection;
    private final ClusterEventBus clusterEventBus;
    private final ClusterConfigService clusterConfigService;
    private final BackendAccessValidatorFactory backendAccessValidatorFactory;
    private final DataLakeCatalogService catalogService;

    @Inject
    public DataLakeDBBackendService(MongoCollections mongoCollections,
                                    ClusterEventBus clusterEventBus,
                                    ClusterConfigService clusterConfigService,
                                    BackendAccessValidatorFactory backendAccessValidatorFactory,
                                    DataLakeCatalogService catalogService) {
        this.collection = mongoCollections.collection("data_warehouse_backends", DataLakeBackendConfig.class);
        this.clusterEventBus = clusterEventBus;
        this.clusterConfigService = clusterConfigService;
        this.backendAccessValidatorFactory = backendAccessValidatorFactory;
        this.catalogService = catalogService;

        // The unique index makes the database reject a second backend with the same title, so
        // findBackendByTitle can match at most one document.
        collection.createIndex(Indexes.ascending("title"), new IndexOptions().unique(true));
    }

    @Override
    public DataWarehouseConfig getConfig() {
        // When no config has been written, the default has a null active backend, so isEnabled
        // reports false.
        return clusterConfigService.getOrDefault(DataWarehouseConfig.class, new DataWarehouseConfig(null));
    }

    @Override
    public boolean isEnabled() {
        return isEnabled(getConfig());
    }

    @Override
    public boolean isEnabled(DataWarehouseConfig config) {
        final String activeBackend = config.activeBackend();

        // A configured ID is not enough on its own: if the backend document has since disappeared,
        // a warning is logged and false is returned.
        if (activeBackend != null) {
            // check if the backend really exists.
            if (getBackend(activeBackend).isPresent()) {
                return true;
            } else {
                LOG.warn("Configured active backend <{}> doesn't exist", activeBackend);
            }
        }

        return false;
    }

    @Override
    public DataWarehouseConfig writeConfig(@NotNull DataWarehouseConfig config) {
        Objects.requireNonNull(config, "config cannot be null");
        final DataWarehouseConfig oldConfig = getConfig();

        // Nothing changed
        if (config.equals(oldConfig)) {
            // Returning early here skips the access check, the write and the event, so re-saving
            // an identical config has no side effects.
            LOG.debug("Config didn't change: {}", config);
            return config;
        }

        // check if the active backend should be removed. We don't allow it if there are any archives.
        if (StringUtils.isNotBlank(oldConfig.activeBackend()) && !oldConfig.activeBackend().equals(config.activeBackend())) {
            // This guard runs only when an old backend was set and the new value differs, clearing
            // included; for example old "a" and new null checks the archives of "a". Titles go
            // into a set so each stream is listed once in the error.
            final Set<String> streamTitlesWithData = getArchivesByBackend(oldConfig.activeBackend())
                    .stream()
                    .map(CatalogEntry::lastKnownStreamTitle)
                    .collect(Collectors.toSet());
            if (!streamTitlesWithData.isEmpty()) {
                throw new IllegalStateException(f("Not able to switch active backend. Please disable Data Lake and delete the complete archive for streams: %s", streamTitlesWithData));
            }
        }

        DataLakeBackendUpdateEvent updateEvent;
        // A blank active backend (null, empty or whitespace) means the Data Lake is being
        // disabled, so a disabled event is sent instead of a backend event.
        if (StringUtils.isNotBlank(config.activeBackend())) {
            final Optional<DataLakeBackendConfig> optionalBackend = getBackend(config.activeBackend());
            if (optionalBackend.isEmpty()) {
                throw new IllegalArgumentException("The backend cannot be found: " + config.activeBackend());
            }

            // check if the backend is usable
            final DataLakeBackendSettingsDTO backendSettingsDTO = optionalBackend.get().settings();
            // Validation runs before the write, so a failed access check throws and leaves the
            // stored config and event bus untouched.
            validateBackendAccess(backendSettingsDTO);
            updateEvent = optionalBackend.map(DataLakeBackendUpdateEvent::forBackend)
                    .get();
        } else {
            updateEvent = DataLakeBackendUpdateEvent.disabled();
        }

        // save the config
        clusterConfigService.write(config);

        // notify about the config change
        clusterEventBus.post(updateEvent);
        // The event is posted only after the write; any exception above aborts both.
        return config;
    }

    /**
     * BackendAccessException is rethrown as IllegalArgumentException carrying only its message, so
     * callers see a failed access test or a backend claimed by another cluster as invalid input.
     */
    private void validateBackendAccess(DataLakeBackendSettingsDTO backendSettingsDTO) {
        final BackendAccessValidator validator = backendAccessValidatorFactory.create(backendSettingsDTO);

        try {
            validator.testAccess();
            final ClusterId clusterId = clusterConfigService.get(ClusterId.class);
            validator.assertAssignmentOrClaimBackend(clusterId);
        } catch (BackendAccessException accessException) {
            throw new IllegalArgumentException(accessException.getMessage());
        }
    }

    /**
     * The failure becomes an IllegalStateException, which stops deleteBackend before the document
     * is removed.
     */
    private void removeClusterAssignment(final BackendAccessValidator validator) {
        try {
            validator.removeClusterAssignment(clusterConfigService.get(ClusterId.class));
        } catch (BackendAccessException e) {
            throw new IllegalStateException("Unable to remove the cluster assignment for this backend.");
        }
    }

    @Override
    public List<DataLakeBackendConfig> allBackends() {
        // try-with-resources closes the stream once the full list has been built.
        try (final Stream<DataLakeBackendConfig> stream = MongoUtils.stream(collection.find())) {
            return stream.toList();
        }
    }

    @Override
    public DataLakeBackendConfig saveBackend(DataLakeBackendConfig newConfig) {
        // Access is validated, including the cluster assertion or claim, for both new and existing
        // backends before anything is written.
        validateBackendAccess(newConfig.settings());

        if (Objects.nonNull(newConfig.id())) {
            // Only replacing the currently active backend posts an update event; other
            // replacements are silent. The replaceOne result is not checked, so an ID with no
            // matching document returns newConfig without storing it.
            if (newConfig.id().equals(getConfig().activeBackend())) {
                collection.replaceOne(MongoUtils.idEq(newConfig.id()), newConfig);
                clusterEventBus.post(DataLakeBackendUpdateEvent.forBackend(newConfig));
            } else {
                collection.replaceOne(MongoUtils.idEq(newConfig.id()), newConfig);
            }
            return newConfig;

        } else {
            // On insert the database assigns the ID, and the returned copy carries it as a string
            // while the passed object keeps its null id.
            final InsertOneResult insertOneResult = collection.insertOne(newConfig);

            return newConfig.toBuilder()
                    .id(MongoUtils.insertedIdAsString(insertOneResult))
                    .build();
        }
    }

    @Override
    public Optional<DataLakeBackendConfig> getBackend(String backendId) {
        // Returns empty when no document has this ID.
        return Optional.ofNullable(collection.find(MongoUtils.idEq(backendId)).first());
    }

    @Override
    public Optional<DataLakeBackendConfig> findBackendByTitle(String title) {
        return Optional.ofNullable(collection.find(Filters.eq("title", title)).first());
    }

    @Override
    public Optional<DataLakeBackendConfig> deleteBackend(String backendId) {
        // check if the backend can be deleted. We don't allow it if there are archives.
        final Set<String> streamTitlesWithData = getArchivesByBackend(backendId)
                .stream()
                .map(CatalogEntry::lastKnownStreamTitle)
                .collect(Collectors.toSet());

        // Any archive with data blocks deletion, whatever state the backend is in.
        if (!streamTitlesWithData.isEmpty()) {
            throw new IllegalStateException(f("Not able to delete backend. Please disable Data Lake and delete the complete archive for streams: %s", streamTitlesWithData));
        }

        // The cluster assignment is removed only when the backend exists; for an unknown ID this
        // step is skipped and findOneAndDelete returns empty.
        getBackend(backendId)
                .map(DataLakeBackendConfig::settings)
                .ifPresent(settings -> removeClusterAssignment(backendAccessValidatorFactory.create(settings)));

        return Optional.ofNullable(collection.findOneAndDelete(MongoUtils.idEq(backendId)));
    }

    /**
     * An entry counts as an archive when it has an Iceberg table identifier or a record count
     * above zero; for example, a count of 0 or null with no table identifier is ignored.
     */
    private Set<CatalogEntry> getArchivesByBackend(String backendId) {
        // The catalog stream is closed after collecting.
        try (final Stream<CatalogEntry> catalogEntryStream = catalogService.findByBackendId(backendId)) {
            return catalogEntryStream
                    .filter(catalogEntry -> {
                        final Long recordCount = catalogEntry.recordCount();
                        return catalogEntry.icebergTableIdentifier() != null || (recordCount != null && recordCount > 0);
                    })
                    .collect(Collectors.toSet());
        }
    }
}
