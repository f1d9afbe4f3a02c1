/*
 * A one-time cleanup migration that removes instant-archiving data from MongoDB. It drops
 * whichever of the two instant-archiving collections currently exist. It then deletes documents
 * whose namespace starts with "instant-archiving" from two other collections, and removes two
 * kinds of scheduler job definitions. A completion record in cluster config gates the whole run:
 * it is checked first and written only after every step has finished.
 */
package org.zennoren.plugins.datawarehouse.migration;

import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.Filters;

import jakarta.inject.Inject;

import java.time.ZonedDateTime;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.zennoren.scheduler.JobDefinitionDto;
import org.graylog2.database.MongoCollection;
import org.graylog2.database.MongoCollections;
import org.graylog2.database.MongoConnection;
import org.graylog2.migrations.Migration;
import org.graylog2.plugin.cluster.ClusterConfigService;

public class V20240715065605_DeleteInstantArchving extends Migration {
    protected static final String INSTANT_CONFIG_COLLECTION = "instant_archiving_config";
    protected static final String INSTANT_CATALOG_COLLECTION = "instant_archiving_catalog";
    protected static final String ICEBERG_NAMESPACE_PROPERTIES_COLLECTION = "iceberg_archive_table_namespace_properties";
    protected static final String ICEBERG_ARCHIVE_TABLES_COLLECTION = "iceberg_archive_tables";

    private final ClusterConfigService configService;
    private final MongoCollection<JobDefinitionDto> jobDefinitionCollection;
    private final MongoDatabase mongoDatabase;
    /**
     * The drop step only removes collection names listed here, even if other collections exist.
     */
    private final Set<String> instantArchiveCollections;
    private final Set<String> icebergArchiveCollections;

    @Inject
    public V20240715065605_DeleteInstantArchving(MongoConnection mongoConnection,
                                                 MongoCollections mongoCollections,
                                                 ClusterConfigService configService) {
        this.configService = configService;
        this.jobDefinitionCollection = mongoCollections.collection("scheduler_job_definitions", JobDefinitionDto.class);
        this.mongoDatabase = mongoConnection.getMongoDatabase();
        this.instantArchiveCollections = Set.of(INSTANT_CONFIG_COLLECTION, INSTANT_CATALOG_COLLECTION);
        this.icebergArchiveCollections = Set.of(ICEBERG_NAMESPACE_PROPERTIES_COLLECTION, ICEBERG_ARCHIVE_TABLES_COLLECTION);
    }

    @Override
    public ZonedDateTime createdAt() {
        // A constant instant, so the value is the same on every node and on every run.
        return ZonedDateTime.parse("2024-07-15T06:56:05Z");
    }

    @Override
    public void upgrade() {
        // Once the marker exists, every later startup returns here without touching the database.
        if (hasBeenRunSuccessfully()) {
            return;
        }

        // Lists all collection names in the database and keeps only the two instant-archiving
        // ones, so drop is called only on collections that are present. For example, if only the
        // config collection exists, the set has one entry.
        final Set<String> detectedInstantCollectionsToDelete = new HashSet<>(mongoDatabase.listCollectionNames().into(new HashSet<>()))
                .stream()
                .filter(instantArchiveCollections::contains).collect(Collectors.toSet());

        // Empty when neither collection exists, so nothing is dropped.
        if (!detectedInstantCollectionsToDelete.isEmpty()) {
            dropInstantArchivingTables(detectedInstantCollectionsToDelete);
        }

        // Runs whether or not anything was dropped, because the entries live in other collections
        // that are kept.
        deleteInstantArchivingEntries();
        deleteJobDefinitions();
        // Written last, so if any earlier step throws, the next run repeats them all. That is
        // harmless, because dropping only targets existing collections and deletes that match
        // nothing remove nothing.
        markMigration();
    }

    private void deleteInstantArchivingEntries() {
        // The anchored regex matches "instant-archiving-x" but not "x-instant-archiving".
        // Documents without a namespace field do not match and are kept.
        icebergArchiveCollections.forEach(icebergCollection -> mongoDatabase.getCollection(icebergCollection).deleteMany(
                        Filters.regex("namespace", "^instant-archiving")
                )
        );
    }

    private void dropInstantArchivingTables(Set<String> detectedInstantCollectionsToDelete) {
        detectedInstantCollectionsToDelete.forEach(instantArchiveCollection -> mongoDatabase.getCollection(instantArchiveCollection).drop());
    }

    private void deleteJobDefinitions() {
        // deleteOne removes at most the first matching definition for each of the two types.
        jobDefinitionCollection.deleteOne(Filters.eq("config.type", "instant-archiving-restore-v1"));
        jobDefinitionCollection.deleteOne(Filters.eq("config.type", "instant-archiving-delete-v1"));
    }

    private boolean hasBeenRunSuccessfully() {
        // The record has no fields, so any stored instance counts as done.
        return Objects.nonNull(configService.get(MigrationCompleted.class));
    }

    private void markMigration() {
        configService.write(new MigrationCompleted());
    }

    public record MigrationCompleted() {
    }
}
