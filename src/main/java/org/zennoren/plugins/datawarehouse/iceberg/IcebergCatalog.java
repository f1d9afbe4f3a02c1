/*
 * Keeps the Iceberg namespaces and tables of one backend as MongoDB documents tagged with the
 * backend id, while table metadata files are read and written through the given FileIO. Every
 * query filters on the backend id plus the dotted namespace string, and also the table name for
 * tables, and unique indexes on those keys turn concurrent creates or renames into duplicate-key
 * errors. Table operations refresh from a record's metadata_location and commit in one of two
 * ways: by inserting the record of a new table, or by swapping the location only if it still holds
 * the commit's base. Namespace property changes use a similar read, compare and retry loop on the
 * whole properties document.
 */
package org.zennoren.plugins.datawarehouse.iceberg;

import com.mongodb.ErrorCategory;
import com.mongodb.MongoException;
import com.mongodb.MongoWriteException;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.IndexOptions;
import com.mongodb.client.model.Indexes;
import com.mongodb.client.result.UpdateResult;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.apache.iceberg.BaseMetastoreCatalog;
import org.apache.iceberg.BaseMetastoreTableOperations;
import org.apache.iceberg.CatalogUtil;
import org.apache.iceberg.TableMetadata;
import org.apache.iceberg.TableOperations;
import org.apache.iceberg.catalog.Namespace;
import org.apache.iceberg.catalog.SupportsNamespaces;
import org.apache.iceberg.catalog.TableIdentifier;
import org.apache.iceberg.exceptions.AlreadyExistsException;
import org.apache.iceberg.exceptions.CommitFailedException;
import org.apache.iceberg.exceptions.CommitStateUnknownException;
import org.apache.iceberg.exceptions.NamespaceNotEmptyException;
import org.apache.iceberg.exceptions.NoSuchNamespaceException;
import org.apache.iceberg.exceptions.NoSuchTableException;
import org.apache.iceberg.exceptions.NotFoundException;
import org.apache.iceberg.io.FileIO;
import org.bson.Document;
import org.bson.conversions.Bson;
import org.graylog2.database.MongoConnection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.mongodb.client.model.Filters.and;
import static com.mongodb.client.model.Filters.eq;
import static com.mongodb.client.model.Updates.combine;
import static com.mongodb.client.model.Updates.set;

/**
 * The Iceberg catalog of one data lake backend. Namespace and table records live in MongoDB and
 * carry the backend's id, so each backend sees only its own; table metadata files are read and
 * written through the backend's FileIO under the backend location. A table record holds the
 * location of the table's current metadata file, which a commit swaps only if it still is the one
 * the commit started from.
 */
public class IcebergCatalog extends BaseMetastoreCatalog implements SupportsNamespaces, IcebergTableLoader {
    private static final Logger LOG = LoggerFactory.getLogger(IcebergCatalog.class);

    /**
     * The backends share both collections, and the backend_id field in each record keeps their
     * records apart.
     */
    public static final String TABLES_COLLECTION = "iceberg_archive_tables";
    public static final String NAMESPACE_PROPERTIES_COLLECTION = "iceberg_archive_table_namespace_properties";
    /**
     * Namespace property naming the backend the namespace belongs to; the catalog sets it.
     */
    public static final String NAMESPACE_PROPERTY_BACKEND_ID = "backend_id";

    /**
     * This field name is the same string as NAMESPACE_PROPERTY_BACKEND_ID, but namespace
     * properties live in the nested properties document, so the two never share a key.
     */
    private static final String FIELD_BACKEND_ID = "backend_id";
    private static final String FIELD_NAMESPACE = "namespace";
    private static final String FIELD_TABLE_NAME = "table_name";
    private static final String FIELD_METADATA_LOCATION = "metadata_location";
    /**
     * It is set to null when a table record is inserted and to the replaced location on each swap,
     * and nothing in this class reads it.
     */
    private static final String FIELD_PREVIOUS_METADATA_LOCATION = "previous_metadata_location";
    private static final String FIELD_PROPERTIES = "properties";

    private final String backendId;
    private final String location;
    private final FileIO fileIO;
    private final MongoCollection<Document> tables;
    private final MongoCollection<Document> namespaces;

    public IcebergCatalog(DataLakeIcebergSettings settings, FileIO fileIO, MongoConnection mongoConnection) {
        this.backendId = settings.backendId();
        // Trailing slashes are stripped so that defaultWarehouseLocation joins with single
        // slashes; for example "/data/lake//" becomes "/data/lake".
        this.location = settings.location().replaceAll("/+$", "");
        this.fileIO = fileIO;
        this.tables = mongoConnection.getMongoDatabase().getCollection(TABLES_COLLECTION);
        this.namespaces = mongoConnection.getMongoDatabase().getCollection(NAMESPACE_PROPERTIES_COLLECTION);
        // Runs on every construction. The unique index makes a second record with the same
        // backend, namespace and table name fail with a duplicate-key error, which insertRecord
        // and renameTable turn into AlreadyExistsException.
        this.tables.createIndex(Indexes.ascending(FIELD_BACKEND_ID, FIELD_NAMESPACE, FIELD_TABLE_NAME), new IndexOptions().unique(true));
        this.namespaces.createIndex(Indexes.ascending(FIELD_BACKEND_ID, FIELD_NAMESPACE), new IndexOptions().unique(true));
    }

    @Override
    public String name() {
        // The catalog name is the backend id, and MongoTableOperations passes it to fullTableName.
        return backendId;
    }

    /**
     * @return every table of this backend, in all namespaces
     */
    public List<TableIdentifier> listTables() {
        // Unlike listTables(Namespace), this does not check any namespace record, and each dotted
        // namespace string is split back into its levels.
        return tables.find(eq(FIELD_BACKEND_ID, backendId))
                .map(IcebergCatalog::toTableIdentifier)
                .into(new ArrayList<>());
    }

    @Override
    public List<TableIdentifier> listTables(Namespace namespace) {
        // The existence check comes first, so an unknown namespace throws, while an existing
        // namespace with no tables returns an empty list.
        if (!namespaceExists(namespace)) {
            throw new NoSuchNamespaceException("Namespace does not exist: %s", namespace);
        }
        return tables.find(and(eq(FIELD_BACKEND_ID, backendId), eq(FIELD_NAMESPACE, namespace.toString())))
                .map(IcebergCatalog::toTableIdentifier)
                .into(new ArrayList<>());
    }

    @Override
    protected boolean isValidIdentifier(TableIdentifier tableIdentifier) {
        // A table directly under the root namespace is rejected, so every table record has at
        // least one namespace level.
        return !tableIdentifier.namespace().isEmpty();
    }

    @Override
    protected TableOperations newTableOps(TableIdentifier tableIdentifier) {
        // A new operations object is built on each call, so no refreshed state is shared between
        // callers.
        return new MongoTableOperations(tableIdentifier);
    }

    @Override
    protected String defaultWarehouseLocation(TableIdentifier tableIdentifier) {
        // For example, location "/data/lake" and table data_lake.streams.abc give
        // "/data/lake/data_lake/streams/abc"; the path uses slashes, while the records store the
        // dotted form.
        return location + "/" + String.join("/", tableIdentifier.namespace().levels()) + "/" + tableIdentifier.name();
    }

    /**
     * Removes the table record; with purge also the table's data and metadata files.
     *
     * @return false if the table did not exist
     */
    @Override
    public boolean dropTable(TableIdentifier identifier, boolean purge) {
        final TableOperations ops = newTableOps(identifier);
        TableMetadata lastMetadata = null;
        if (purge) {
            try {
                // The metadata must be read before the record is deleted, because a fresh ops
                // object on a missing record disables refresh and current() yields null; a missing
                // table therefore leaves lastMetadata null and purges nothing.
                lastMetadata = ops.current();
            } catch (NotFoundException e) {
                LOG.warn("Metadata of table <{}> not found, dropping the table without its files", identifier, e);
            }
        }
        // The deleted count alone decides the result, and files are purged only after this call
        // has removed the record.
        if (tables.deleteOne(tableFilter(identifier)).getDeletedCount() == 0) {
            return false;
        }
        if (purge && lastMetadata != null) {
            // This deletes the files that the last metadata reaches, through the same FileIO.
            CatalogUtil.dropTableData(ops.io(), lastMetadata);
        }
        LOG.info("Dropped table <{}> (purge: {})", identifier, purge);
        return true;
    }

    @Override
    public void renameTable(TableIdentifier from, TableIdentifier to) {
        // Renaming to the same identifier returns even when the table does not exist.
        if (from.equals(to)) {
            return;
        }
        // Only the target namespace is checked, because a missing source simply matches no record.
        if (!namespaceExists(to.namespace())) {
            throw new NoSuchNamespaceException("Namespace does not exist: %s", to.namespace());
        }
        final UpdateResult result;
        try {
            // One update changes only the name fields, and the metadata location keeps pointing at
            // files under the old name's path; the unique index rejects a target name that is
            // already taken.
            result = tables.updateOne(tableFilter(from),
                    combine(set(FIELD_NAMESPACE, to.namespace().toString()), set(FIELD_TABLE_NAME, to.name())));
        } catch (MongoWriteException e) {
            if (isDuplicateKey(e)) {
                throw new AlreadyExistsException("Table already exists: %s", to);
            }
            throw e;
        }
        // A matched count of zero means no record of this backend had the source name.
        if (result.getMatchedCount() == 0) {
            throw new NoSuchTableException("Table does not exist: %s", from);
        }
    }

    @Override
    public void createNamespace(Namespace namespace, Map<String, String> metadata) {
        if (namespace.isEmpty()) {
            throw new IllegalArgumentException("Cannot create the root namespace");
        }
        // backend_id is reserved because loadNamespaceMetadata adds it on every load.
        checkNoBackendId(metadata.keySet());
        try {
            // The properties are copied into a nested document; a second create of the same
            // namespace hits the unique index.
            namespaces.insertOne(new Document(FIELD_BACKEND_ID, backendId)
                    .append(FIELD_NAMESPACE, namespace.toString())
                    .append(FIELD_PROPERTIES, new Document(new HashMap<>(metadata))));
        } catch (MongoWriteException e) {
            if (isDuplicateKey(e)) {
                throw new AlreadyExistsException("Namespace already exists: %s", namespace);
            }
            throw e;
        }
    }

    /**
     * Lists the namespaces one level below the given one.
     */
    @Override
    public List<Namespace> listNamespaces(Namespace parent) throws NoSuchNamespaceException {
        // Every namespace record of the backend is scanned; a record is kept when it is deeper
        // than the parent and its first levels equal the parent's, and it is then cut to one level
        // below the parent.
        final String[] parentLevels = parent.levels();
        final Set<Namespace> children = new LinkedHashSet<>();
        for (Document record : namespaces.find(eq(FIELD_BACKEND_ID, backendId))) {
            final String[] levels = toNamespace(record.getString(FIELD_NAMESPACE)).levels();
            if (levels.length > parentLevels.length
                    && Arrays.equals(parentLevels, Arrays.copyOf(levels, parentLevels.length))) {
                // For example, under parent data_lake, the records "data_lake.streams" and
                // "data_lake.streams.x" both give data_lake.streams, and the set keeps it once in
                // first-seen order; the root parent gives the first level of every record.
                children.add(Namespace.of(Arrays.copyOf(levels, parentLevels.length + 1)));
            }
        }
        // A parent that exists only as the prefix of deeper records is listed without error, and
        // only a non-root parent with neither a record nor descendants throws.
        if (!parent.isEmpty() && children.isEmpty() && !namespaceExists(parent)) {
            throw new NoSuchNamespaceException("Namespace does not exist: %s", parent);
        }
        return List.copyOf(children);
    }

    /**
     * @return the namespace's properties and {@value #NAMESPACE_PROPERTY_BACKEND_ID}
     */
    @Override
    public Map<String, String> loadNamespaceMetadata(Namespace namespace) throws NoSuchNamespaceException {
        final Map<String, String> properties = new HashMap<>(loadProperties(namespace));
        // The backend id is added on each load rather than stored, and checkNoBackendId keeps
        // stored properties from ever holding this key.
        properties.put(NAMESPACE_PROPERTY_BACKEND_ID, backendId);
        return properties;
    }

    @Override
    public boolean namespaceExists(Namespace namespace) {
        // The unique index keeps the count at 0 or 1.
        return namespaces.countDocuments(namespaceFilter(namespace)) > 0;
    }

    /**
     * @throws NamespaceNotEmptyException while the namespace holds tables
     */
    @Override
    public boolean dropNamespace(Namespace namespace) throws NamespaceNotEmptyException {
        // Only tables whose namespace string matches exactly are counted, so tables in child
        // namespaces do not block the drop.
        if (tables.countDocuments(and(eq(FIELD_BACKEND_ID, backendId), eq(FIELD_NAMESPACE, namespace.toString()))) > 0) {
            throw new NamespaceNotEmptyException("Namespace %s is not empty", namespace);
        }
        // Returns false when no record of this namespace existed.
        return namespaces.deleteOne(namespaceFilter(namespace)).getDeletedCount() > 0;
    }

    @Override
    public boolean setProperties(Namespace namespace, Map<String, String> properties) throws NoSuchNamespaceException {
        checkNoBackendId(properties.keySet());
        return updateProperties(namespace, updated -> updated.putAll(properties));
    }

    @Override
    public boolean removeProperties(Namespace namespace, Set<String> properties) throws NoSuchNamespaceException {
        checkNoBackendId(properties);
        // Returns true even when none of the keys were present, because updateProperties reports a
        // matched record and not a modified one.
        return updateProperties(namespace, updated -> updated.keySet().removeAll(properties));
    }

    /**
     * The loop is a compare-and-set: it reads the record, applies the change to a copy, and writes
     * only if the stored properties still equal what was read; on a concurrent change nothing
     * matches and it reads again.
     */
    private boolean updateProperties(Namespace namespace, Consumer<Map<String, String>> change) {
        while (true) {
            // The loop ends only by a successful match or by NoSuchNamespaceException thrown here
            // once the namespace is gone.
            final Document record = namespaceRecord(namespace);
            final Document stored = record.get(FIELD_PROPERTIES, Document.class);
            final Map<String, String> updated = properties(record);
            change.accept(updated);
            final UpdateResult result = namespaces.updateOne(and(namespaceFilter(namespace), eq(FIELD_PROPERTIES, stored)),
                    set(FIELD_PROPERTIES, new Document(new HashMap<>(updated))));
            if (result.getMatchedCount() > 0) {
                return true;
            }
        }
    }

    @Override
    public void close() throws IOException {
        // The finally block makes super.close() run even when closing the FileIO throws.
        try {
            fileIO.close();
        } finally {
            super.close();
        }
    }

    private Map<String, String> loadProperties(Namespace namespace) {
        return properties(namespaceRecord(namespace));
    }

    private Document namespaceRecord(Namespace namespace) {
        final Document record = namespaces.find(namespaceFilter(namespace)).first();
        if (record == null) {
            throw new NoSuchNamespaceException("Namespace does not exist: %s", namespace);
        }
        return record;
    }

    private static Map<String, String> properties(Document record) {
        final Map<String, String> properties = new HashMap<>();
        final Document stored = record.get(FIELD_PROPERTIES, Document.class);
        if (stored != null) {
            // Values are converted with String.valueOf, so non-string values come back as strings,
            // and a record without properties gives an empty map.
            stored.forEach((key, value) -> properties.put(key, String.valueOf(value)));
        }
        return properties;
    }

    private static void checkNoBackendId(Set<String> keys) {
        // This check guards createNamespace, setProperties and removeProperties alike.
        if (keys.contains(NAMESPACE_PROPERTY_BACKEND_ID)) {
            throw new IllegalArgumentException("The namespace property " + NAMESPACE_PROPERTY_BACKEND_ID + " is set by the catalog");
        }
    }

    private Bson namespaceFilter(Namespace namespace) {
        // Namespace.toString() joins the levels with dots, which is the form the records store.
        return and(eq(FIELD_BACKEND_ID, backendId), eq(FIELD_NAMESPACE, namespace.toString()));
    }

    private Bson tableFilter(TableIdentifier identifier) {
        return and(eq(FIELD_BACKEND_ID, backendId),
                eq(FIELD_NAMESPACE, identifier.namespace().toString()),
                eq(FIELD_TABLE_NAME, identifier.name()));
    }

    private static Namespace toNamespace(String namespace) {
        // The dot is escaped because split takes a regular expression.
        return Namespace.of(namespace.split("\\."));
    }

    private static TableIdentifier toTableIdentifier(Document record) {
        return TableIdentifier.of(toNamespace(record.getString(FIELD_NAMESPACE)), record.getString(FIELD_TABLE_NAME));
    }

    private static boolean isDuplicateKey(MongoWriteException e) {
        // Covers unique-index violations from both inserts and updates.
        return e.getError().getCategory() == ErrorCategory.DUPLICATE_KEY;
    }

    /**
     * Table operations on the table's MongoDB record.
     */
    private class MongoTableOperations extends BaseMetastoreTableOperations {
        private final TableIdentifier identifier;
        private final String fullName;

        MongoTableOperations(TableIdentifier identifier) {
            this.identifier = identifier;
            // Built from the backend id through name(); it serves as tableName() in messages and
            // errors.
            this.fullName = fullTableName(name(), identifier);
        }

        @Override
        protected String tableName() {
            return fullName;
        }

        @Override
        public FileIO io() {
            // All operations share the catalog's FileIO, which close() on the catalog shuts.
            return fileIO;
        }

        @Override
        protected void doRefresh() {
            final Document record = tables.find(tableFilter(identifier)).first();
            if (record == null) {
                // A location seen earlier means the table was dropped since it was loaded, so this
                // throws.
                if (currentMetadataLocation() != null) {
                    throw new NoSuchTableException("Table %s was dropped", fullName);
                }
                // With refresh disabled, current() returns null, which the base catalog reads as a
                // table that does not exist yet, so it can be created.
                disableRefresh();
                return;
            }
            // Reads the metadata file that the record points to, through the FileIO.
            refreshFromMetadataLocation(record.getString(FIELD_METADATA_LOCATION));
        }

        @Override
        protected void doCommit(TableMetadata base, TableMetadata metadata) {
            final boolean newTable = base == null;
            // The new metadata file is written before any record changes, and the finally block
            // deletes it if the commit fails.
            final String newMetadataLocation = writeNewMetadataIfRequired(newTable, metadata);
            CommitStatus status = CommitStatus.FAILURE;
            try {
                if (newTable) {
                    insertRecord(newMetadataLocation);
                } else {
                    swapMetadataLocation(base.metadataFileLocation(), newMetadataLocation);
                }
                status = CommitStatus.SUCCESS;
            } catch (MongoException e) {
                status = checkCommitStatus(newMetadataLocation, metadata);
                if (status == CommitStatus.UNKNOWN) {
                    // The file is kept on UNKNOWN because the record may already point to it.
                    throw new CommitStateUnknownException(e);
                }
                if (status == CommitStatus.FAILURE) {
                    throw new CommitFailedException(e, "Failed to commit table %s", fullName);
                }
            } finally {
                // Every other exception, such as CommitFailedException from the swap or
                // AlreadyExistsException from the insert, leaves the status at FAILURE and deletes
                // the file.
                if (status == CommitStatus.FAILURE) {
                    io().deleteFile(newMetadataLocation);
                }
            }
        }

        private void insertRecord(String metadataLocation) {
            // A new table's namespace must exist before its record is inserted.
            if (!namespaceExists(identifier.namespace())) {
                throw new NoSuchNamespaceException("Namespace does not exist: %s", identifier.namespace());
            }
            try {
                tables.insertOne(new Document(FIELD_BACKEND_ID, backendId)
                        .append(FIELD_NAMESPACE, identifier.namespace().toString())
                        .append(FIELD_TABLE_NAME, identifier.name())
                        .append(FIELD_METADATA_LOCATION, metadataLocation)
                        .append(FIELD_PREVIOUS_METADATA_LOCATION, null));
            } catch (MongoWriteException e) {
                // A duplicate key means another creator inserted the record first.
                if (isDuplicateKey(e)) {
                    throw new AlreadyExistsException("Table already exists: %s", identifier);
                }
                throw e;
            }
        }

        private void swapMetadataLocation(String expectedLocation, String newLocation) {
            // The filter includes the expected location, which makes the swap an optimistic lock.
            // For example, two commits from v1 race, the first sets v2, and the second's filter on
            // v1 then matches nothing.
            final UpdateResult result = tables.updateOne(
                    and(tableFilter(identifier), eq(FIELD_METADATA_LOCATION, expectedLocation)),
                    combine(set(FIELD_METADATA_LOCATION, newLocation), set(FIELD_PREVIOUS_METADATA_LOCATION, expectedLocation)));
            if (result.getMatchedCount() == 0) {
                // The losing commit gets a CommitFailedException, and its caller may refresh and
                // retry from the new base.
                throw new CommitFailedException("Cannot commit %s: its metadata location is no longer %s", fullName, expectedLocation);
            }
        }
    }
}
