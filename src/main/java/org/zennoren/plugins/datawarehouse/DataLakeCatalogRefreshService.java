package org.zennoren.plugins.datawarehouse;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.common.util.concurrent.AbstractScheduledService;
import com.google.inject.assistedinject.Assisted;

import jakarta.inject.Inject;

import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.iceberg.catalog.TableIdentifier;
import org.zennoren.plugins.datawarehouse.archive.DataLakeReader;
import org.zennoren.plugins.datawarehouse.iceberg.IcebergCatalog;
import org.zennoren.plugins.datawarehouse.rest.DataLakeArchivingConfiguration;
import org.zennoren.plugins.datawarehouse.rest.DataLakeConfigurationService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the Data Lake catalog in step with the archiving configurations and the Iceberg tables of
 * the active catalog: one entry per configured stream, entries of deleted configurations removed,
 * and each stream's table with its statistics recorded on its entry. It refreshes when it starts,
 * at a fixed interval, and whenever a configuration changes or is deleted.
 */
public class DataLakeCatalogRefreshService extends AbstractScheduledService {
    private static final Logger LOG = LoggerFactory.getLogger(DataLakeCatalogRefreshService.class);

    static final Duration REFRESH_INTERVAL = Duration.ofMinutes(1);

    private final IcebergCatalog icebergCatalog;
    private final DataLakeReader dataLakeReader;
    private final DataLakeCatalogService catalogService;
    private final DataLakeConfigurationService configurationService;
    private final EventBus serverEventBus;

    @Inject
    public DataLakeCatalogRefreshService(@Assisted IcebergCatalog icebergCatalog,
                                         @Assisted DataLakeReader dataLakeReader,
                                         DataLakeCatalogService catalogService,
                                         DataLakeConfigurationService configurationService,
                                         EventBus serverEventBus) {
        this.icebergCatalog = icebergCatalog;
        this.dataLakeReader = dataLakeReader;
        this.catalogService = catalogService;
        this.configurationService = configurationService;
        this.serverEventBus = serverEventBus;
    }

    @Override
    protected void startUp() {
        serverEventBus.register(this);
    }

    @Override
    protected void shutDown() {
        serverEventBus.unregister(this);
    }

    @Override
    protected Scheduler scheduler() {
        return Scheduler.newFixedDelaySchedule(Duration.ZERO, REFRESH_INTERVAL);
    }

    @Override
    protected void runOneIteration() {
        // A failed pass is logged; the next one runs on schedule.
        try {
            refresh();
        } catch (Exception e) {
            LOG.error("Couldn't refresh the Data Lake catalog", e);
        }
    }

    @Subscribe
    public void handleConfigChange(DataLakeArchivingConfigUpdateEvent event) {
        runOneIteration();
    }

    @Subscribe
    public void handleConfigDelete(DataLakeConfigDeleteEvent event) {
        runOneIteration();
    }

    /**
     * One pass: configurations to entries, orphaned entries removed, identifiers of tables that
     * are not in the catalog cleared, then the catalog's tables and statistics onto the entries
     * of their streams.
     */
    public synchronized void refresh() {
        final List<DataLakeArchivingConfiguration> configurations = configurationService.getAll();
        catalogService.populateCatalogFromArchiveConfigs(configurations);

        // Entries whose configuration no longer exists.
        final Set<String> configurationIds = configurations.stream()
                .map(DataLakeArchivingConfiguration::id)
                .collect(Collectors.toSet());
        final Set<String> orphanConfigIds = new HashSet<>();
        for (CatalogEntry entry : catalogService.find()) {
            if (entry.archiveConfigId() != null && !configurationIds.contains(entry.archiveConfigId())) {
                orphanConfigIds.add(entry.archiveConfigId());
            }
        }
        if (!orphanConfigIds.isEmpty()) {
            LOG.debug("Removing catalog entries of deleted configurations {}", orphanConfigIds);
            catalogService.removeOrphans(List.copyOf(orphanConfigIds));
        }

        final List<TableInfo> tables = dataLakeReader.listTables();

        // Tables of this backend that are gone lose their entries' identifiers and statistics;
        // then entries of backends with no listed table lose their identifiers. In this order an
        // entry whose table was the backend's last one also loses its statistics.
        final Set<TableIdentifier> listed = tables.stream()
                .map(TableInfo::tableIdentifier)
                .collect(Collectors.toSet());
        try (Stream<CatalogEntry> entries = catalogService.findByBackendId(icebergCatalog.name())) {
            final List<TableIdentifier> vanished = entries
                    .map(CatalogEntry::icebergTableIdentifier)
                    .filter(Objects::nonNull)
                    .filter(identifier -> !listed.contains(identifier))
                    .toList();
            if (!vanished.isEmpty()) {
                catalogService.clearTableIdentifiers(vanished);
            }
        }
        catalogService.clearOrphanTableIdentifiers(tables);

        // A table is cataloged under its stream's configuration; one without is left out.
        final Set<String> configuredStreamIds = configurations.stream()
                .map(DataLakeArchivingConfiguration::streamId)
                .collect(Collectors.toSet());
        final List<TableInfo> configuredTables = tables.stream()
                .filter(table -> {
                    final boolean configured = configuredStreamIds.contains(table.tableIdentifier().name());
                    if (!configured) {
                        LOG.warn("No Data Lake archiving configuration for the stream of table <{}>", table.tableIdentifier());
                    }
                    return configured;
                })
                .toList();
        catalogService.populateCatalogFromIcebergTables(configuredTables);
    }

    public interface Factory {
        DataLakeCatalogRefreshService create(IcebergCatalog icebergCatalog, DataLakeReader dataLakeReader);
    }
}
