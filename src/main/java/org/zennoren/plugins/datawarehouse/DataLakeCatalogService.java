/*
 * Maintains the Data Lake catalog, a MongoDB collection with one entry per archive configuration
 * and stream pair. Each entry links that pair to its Iceberg table, backend, stream title,
 * statistics and restore history. Entries are upserted from two sources, archive configurations
 * and discovered Iceberg tables, and both match on the archive_config_id and stream_id pair that
 * the constructor makes unique. Cleanup methods unset table identifiers for tables or backends
 * that are gone and delete entries left without a table. Reads return lists, Optionals, paginated
 * pages or streams, and the stream-returning methods leave closing to the caller.
 */
package org.zennoren.plugins.datawarehouse;

import com.google.errorprone.annotations.MustBeClosed;
import com.mongodb.client.model.IndexOptions;
import com.mongodb.client.model.Indexes;
import com.mongodb.client.model.UpdateOneModel;
import com.mongodb.client.model.UpdateOptions;
import com.mongodb.client.model.Updates;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.iceberg.catalog.TableIdentifier;
import org.bson.conversions.Bson;
import org.zennoren.plugins.datawarehouse.archive.TableStatistics;
import org.zennoren.plugins.datawarehouse.rest.DataLakeArchivingConfiguration;
import org.zennoren.plugins.datawarehouse.rest.DataLakeConfigurationService;
import org.graylog2.database.MongoCollection;
import org.graylog2.database.MongoCollections;
import org.graylog2.database.PaginatedList;
import org.graylog2.database.pagination.MongoPaginationHelper;
import org.graylog2.database.utils.MongoUtils;
import org.graylog2.streams.StreamService;

import static com.mongodb.client.model.Filters.and;
import static com.mongodb.client.model.Filters.eq;
import static com.mongodb.client.model.Filters.exists;
import static com.mongodb.client.model.Filters.in;
import static com.mongodb.client.model.Filters.not;
import static com.mongodb.client.model.Filters.or;
import static com.mongodb.client.model.Filters.size;
import static com.mongodb.client.model.Indexes.ascending;
import static com.mongodb.client.model.Updates.combine;
import static com.mongodb.client.model.Updates.set;
import static com.mongodb.client.model.Updates.unset;
import static org.graylog2.database.utils.MongoUtils.idEq;
import static org.graylog2.shared.utilities.StringUtils.f;
import static org.graylog2.shared.utilities.StringUtils.requireNonBlank;

@Singleton
public class DataLakeCatalogService {
    public static final String COLLECTION_NAME = "data_warehouse_catalog";
    private final MongoCollection<CatalogEntry> collection;
    private final StreamService streamService;
    private final DataLakeConfigurationService configService;
    private final MongoUtils<CatalogEntry> mongoUtils;
    private final MongoPaginationHelper<CatalogEntry> paginationHelper;

    @Inject
    public DataLakeCatalogService(MongoCollections mongoCollections,
                                  StreamService streamService,
                                  DataLakeConfigurationService configService) {
        this.collection = mongoCollections.collection(COLLECTION_NAME, CatalogEntry.class);
        this.streamService = streamService;
        this.configService = configService;
        // The unique compound index allows at most one entry per archive configuration and stream
        // pair, which the upserts below rely on to hit a single document; creating it again on
        // each construction is a no-op when the same index already exists.
        this.collection.createIndex(
                Indexes.compoundIndex(
                        ascending("archive_config_id"),
                        ascending("stream_id")),
                new IndexOptions().unique(true));
        this.mongoUtils = mongoCollections.utils(collection);
        this.paginationHelper = mongoCollections.paginationHelper(collection);
    }

    /**
     * The query and sort run in the database; the page callback then drops entries whose stream
     * the predicate rejects, so callers pass their stream read-permission check here.
     */
    public PaginatedList<CatalogEntry> find(Predicate<String> streamPermissionPredicate,
                                            Bson dbQuery,
                                            Bson dbSort,
                                            int page,
                                            int perPage) {
        return paginationHelper
                .filter(dbQuery)
                .sort(dbSort)
                .perPage(perPage)
                .page(page, catalogEntry -> streamPermissionPredicate.test(catalogEntry.streamId()));
    }

    public Iterable<CatalogEntry> find() {
        return collection.find();
    }

    public Optional<CatalogEntry> findById(String catalogId) {
        return mongoUtils.getById(catalogId);
    }

    public Optional<CatalogEntry> findByIcebergTableIdentifier(TableIdentifier tableIdentifier) {
        // Matches on the identifier's string form, the same form the populate method stores; only
        // the first match is returned, and try-with-resources closes the cursor.
        try (final Stream<CatalogEntry> stream = MongoUtils.stream(collection.find(eq("iceberg_table_identifier", tableIdentifier.toString())))) {
            return stream.findFirst();
        }
    }

    public Optional<CatalogEntry> findByStreamId(String streamId) {
        try (final Stream<CatalogEntry> stream = MongoUtils.stream(collection.find(eq("stream_id", streamId)))) {
            return stream.findFirst();
        }
    }

    /**
     * The returned stream holds an open database cursor; callers must close it, for example with
     * try-with-resources, as with the next two methods.
     */
    @MustBeClosed
    public Stream<CatalogEntry> find(List<String> ids) {
        return MongoUtils.stream(collection.find(MongoUtils.stringIdsIn(ids)));
    }

    @MustBeClosed
    public Stream<CatalogEntry> findByStreamIds(Collection<String> streamIds) {
        return MongoUtils.stream(collection.find(in("stream_id", streamIds)));
    }

    @MustBeClosed
    public Stream<CatalogEntry> findByBackendId(String backendId) {
        return MongoUtils.stream(collection.find(eq("backend_id", backendId)));
    }

    public void save(List<CatalogEntry> entries) {
        collection.insertMany(entries);
    }

    /**
     *
     * @param catalogEntry the entry to be deleted
     * @return {@code true} if the entry was successfully deleted, {@code false} if the entry couldn't be deleted (e.g., because it has associated Iceberg artifacts)
     */
    public boolean delete(CatalogEntry catalogEntry) {
        // The guard sits in the same query: the entry must have no iceberg_table_identifier and a
        // restore_history that is missing or empty. Otherwise nothing matches, the delete count is
        // 0, and false is returned.
        return collection.deleteOne(and(
                idEq(catalogEntry.id()),
                exists("iceberg_table_identifier", false),
                or(exists("restore_history", false),
                   size("restore_history", 0))
        )).getDeletedCount() > 0;
    }

    public Optional<CatalogEntry> findForArchiveConfigId(String archiveConfigId) {
        try (final Stream<CatalogEntry> stream = MongoUtils.stream(collection.find(eq("archive_config_id", archiveConfigId)))) {
            return stream.findFirst();
        }
    }

    /**
     * addToSet appends only when no equal operation is already present, so repeated calls do not
     * duplicate history; only the first entry with that stream id is updated.
     */
    public void addRestoreOperation(String streamId, CatalogEntry.RestoreOperation operation) {
        collection.updateOne(eq("stream_id", streamId),
                Updates.addToSet("restore_history", operation));
    }

    /**
     * pull removes every element equal to the operation, so removal works only when the stored
     * value matches the argument in all its fields.
     */
    public void removeRestoreOperation(String streamId, CatalogEntry.RestoreOperation operation) {
        collection.updateOne(eq("stream_id", streamId),
                Updates.pull("restore_history", operation));
    }

    private Optional<String> getStreamTitle(String streamId) {
        // Wraps the single id in a set for the bulk title lookup; a blank id throws, and a stream
        // with no known title yields an empty Optional.
        final Set<String> streamIds = Set.of(requireNonBlank(streamId, "streamId can't be blank"));
        return Optional.ofNullable(streamService.loadStreamTitles(streamIds).get(streamId));
    }

    public void populateCatalogFromIcebergTables(List<TableInfo> tables) {
        // All update models are built before any write, so a missing archive configuration or a
        // blank backend id for one table throws and nothing in the batch is written.
        final List<UpdateOneModel<CatalogEntry>> writeOps = tables
                .stream()
                .map(tableInfo -> {
                    final String backendId = requireNonBlank(tableInfo.namespaceMetadata().backendId(), "backendId can't be blank");
                    // The table name is used as the stream id, so each table is matched to the
                    // stream it is named after.
                    final String streamId = tableInfo.tableIdentifier().name();
                    final DataLakeArchivingConfiguration archiveConfig = configService
                            .getByStreamId(streamId)
                            .orElseThrow(() -> new IllegalArgumentException(f("No Data Lake archiving configuration for stream %s found", streamId)));
                    final ArrayList<Bson> updates = new ArrayList<>();
                    updates.add(set("iceberg_table_identifier", tableInfo.tableIdentifier().toString()));
                    updates.add(set("backend_id", backendId));
                    getStreamTitle(streamId).ifPresent(title -> updates.add(set("last_known_stream_title", title)));
                    // Without statistics, the old count and timestamps are removed rather than
                    // left stale.
                    if (tableInfo.tableStatistics() == null) {
                        updates.add(unset("record_count"));
                        updates.add(unset("min_timestamp"));
                        updates.add(unset("max_timestamp"));
                    } else {
                        final TableStatistics stats = tableInfo.tableStatistics();
                        updates.add(set("record_count", stats.recordCount()));
                        updates.add(set("min_timestamp", stats.minTimestamp()));
                        updates.add(set("max_timestamp", stats.maxTimestamp()));
                    }
                    // Matching on the unique pair, the upsert updates the existing entry or, if
                    // none exists, inserts one with archive_config_id and stream_id taken from the
                    // filter plus the fields set above.
                    return new UpdateOneModel<CatalogEntry>(
                            and(eq("archive_config_id", archiveConfig.id()),
                                eq("stream_id", streamId)),
                            combine(updates),
                            new UpdateOptions().upsert(true)
                    );
                })
                .toList();
        // The driver rejects an empty bulk write, so an empty table list skips the call.
        if (!writeOps.isEmpty()) {
            collection.bulkWrite(writeOps);
        }
    }

    /**
     * Entries whose backend_id is not among the backends of the listed tables lose their table
     * identifier, and entries with no backend_id match as well. For example, tables from backends
     * A and B clear the identifiers on entries of backend C, and an empty list clears every
     * entry's identifier.
     */
    public void clearOrphanTableIdentifiers(List<TableInfo> allTables) {
        final List<String> backendIds = allTables
                .stream()
                .map(tableInfo -> tableInfo.namespaceMetadata().backendId()).toList();
        collection.updateMany(not(in("backend_id", backendIds)),
                unset("iceberg_table_identifier"));
    }

    public void clearTableIdentifiers(List<TableIdentifier> tableIdentifiers) {
        // The set drops duplicate identifiers before the in filter is built.
        final Set<String> stringIds = tableIdentifiers.stream().map(TableIdentifier::toString).collect(Collectors.toSet());
        collection.updateMany(in("iceberg_table_identifier", stringIds),
                combine(unset("iceberg_table_identifier"),
                        unset("min_timestamp"),
                        unset("max_timestamp"),
                        unset("record_count")
                ));
    }

    /**
     * Ensures each archive configuration has a catalog entry: the upsert creates a missing one
     * from the filter's pair, and otherwise only the stored stream title is refreshed.
     */
    public void populateCatalogFromArchiveConfigs(List<DataLakeArchivingConfiguration> configurations) {
        final List<UpdateOneModel<CatalogEntry>> writeOps = configurations
                .stream()
                .map(archiveConfig -> {
                    final Bson update = combine(
                            set("last_known_stream_title", archiveConfig.lastKnownStreamTitle())
                    );
                    return new UpdateOneModel<CatalogEntry>(
                            and(eq("archive_config_id", archiveConfig.id()),
                                    eq("stream_id", archiveConfig.streamId())),
                            update,
                            new UpdateOptions().upsert(true)
                    );
                })
                .toList();
        if (!writeOps.isEmpty()) {
            collection.bulkWrite(writeOps);
        }
    }

    public void removeOrphans(List<String> archiveConfigIds) {
        // First deletes entries for these configurations that have no table identifier (a missing
        // field and null both match), then unsets data_warehouse_enabled on the entries that
        // remain because they still point at a table.
        collection.deleteMany(and(in("archive_config_id", archiveConfigIds),
                eq("iceberg_table_identifier", null)));
        collection.updateMany(in("archive_config_id", archiveConfigIds),
                unset("data_warehouse_enabled"));
    }

    public <T> Stream<T> aggregate(List<Bson> pipeline, Class<T> resultClass) {
        // Runs the pipeline on the catalog collection and maps each result document to
        // resultClass, exposed as a stream over the cursor.
        return MongoUtils.stream(collection.aggregate(pipeline, resultClass));
    }
}
