/*
 * Keeps the lookup tables of processing packs in MongoDB in step with the bundle the packs come
 * from. For each table definition it writes a data adapter, a cache, a lookup table and the
 * table's entries. It also writes a mapping document that ties the pack id and definition id to
 * the ids of those three entities and to the current table name. Removing, renaming and remapping
 * all start from these mappings. Entries are stored against the table name, so a rename must move
 * them as well.
 */
package org.zennoren.plugins.illuminate.lookup;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Updates;

import jakarta.inject.Inject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

import javax.annotation.Nullable;

import org.bson.Document;
import org.bson.types.ObjectId;
import org.graylog2.database.MongoCollections;
import org.graylog2.database.MongoConnection;
import org.graylog2.lookup.dto.DataAdapterDto;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zennoren.plugins.illuminate.bundle.BundleOperationException;
import org.zennoren.plugins.illuminate.bundle.content.BundleContent;
import org.zennoren.plugins.illuminate.bundle.content.BundleFile;
import org.zennoren.plugins.illuminate.bundle.content.BundleMetadata;
import org.zennoren.plugins.illuminate.lookup.adapters.IlluminateCSVFileDataAdapter;
import org.zennoren.plugins.illuminate.lookup.caches.IlluminateLookupCache;

/**
 * Installs, renames, remaps and removes the lookup entities of processing packs.
 * <p>
 * A processing pack lists its lookup tables in {@code processing/<pack id>/lookup_tables.json}, a JSON array of
 * {@code {id, name, title, description, file, key_column, value_column}}, where {@code file} is a CSV file (with a
 * header row) below the pack's folder. Each table becomes an "illuminate_csv" data adapter, an "illuminate_cache"
 * cache and a lookup table of that name, and its rows become the table's entries. Which entities belong to which
 * table id of which pack is kept in the "illuminate_lookup_entities" collection.
 */
public class LookupEntityService {
    public static final String LOOKUP_TABLES_FILE = "lookup_tables.json";
    /**
     * Holds one document per installed table, with fields illuminate_id, pack_id, name,
     * data_adapter_id, cache_id and table_id; the three entity ids are hex strings.
     */
    static final String MAPPINGS_COLLECTION = "illuminate_lookup_entities";
    static final String CACHES_COLLECTION = "lut_caches";
    static final String TABLES_COLLECTION = "lut_tables";
    static final String ENTRIES_COLLECTION = "lut_entries";

    private static final Logger LOG = LoggerFactory.getLogger(LookupEntityService.class);
    /**
     * The type token keeps the element type at runtime, so Jackson reads the JSON array as
     * TableDefinition records.
     */
    private static final TypeReference<List<TableDefinition>> DEFINITIONS = new TypeReference<>() {
    };

    private final ObjectMapper objectMapper;
    /**
     * Adapters are read and written as DataAdapterDto, while caches, tables, entries and mappings
     * are handled as raw BSON documents.
     */
    private final MongoCollection<DataAdapterDto> adapters;
    private final MongoCollection<Document> caches;
    private final MongoCollection<Document> tables;
    private final MongoCollection<Document> entries;
    private final MongoCollection<Document> mappings;

    @Inject
    public LookupEntityService(ObjectMapper objectMapper, MongoCollections mongoCollections, MongoConnection mongoConnection) {
        this.objectMapper = objectMapper;
        this.adapters = mongoCollections.collection(DataAdapterDto.COLLECTION_NAME, DataAdapterDto.class);
        this.caches = mongoConnection.getMongoDatabase().getCollection(CACHES_COLLECTION);
        this.tables = mongoConnection.getMongoDatabase().getCollection(TABLES_COLLECTION);
        this.entries = mongoConnection.getMongoDatabase().getCollection(ENTRIES_COLLECTION);
        this.mappings = mongoConnection.getMongoDatabase().getCollection(MAPPINGS_COLLECTION);
    }

    /**
     * One lookup table of a processing pack, as listed in its {@value #LOOKUP_TABLES_FILE}.
     */
    public record TableDefinition(@JsonProperty("id") String id,
                                  @JsonProperty("name") String name,
                                  @JsonProperty("title") @Nullable String title,
                                  @JsonProperty("description") @Nullable String description,
                                  @JsonProperty("file") String file,
                                  @JsonProperty("key_column") String keyColumn,
                                  @JsonProperty("value_column") String valueColumn) {
    }

    /**
     * Installs the lookup tables of the given packs. Nothing is written when any table's name is already taken by a
     * lookup entity that is not this table's.
     */
    public void installLookupEntities(BundleMetadata metadata,
                                      Map<String, List<BundleFile>> processingContent,
                                      Set<String> processingPackIds) throws DuplicateEntityException {
        final String bundleVersion = metadata.bundle().version();
        final List<String> taken = new ArrayList<>();
        final Map<String, List<TableDefinition>> toInstall = new LinkedHashMap<>();
        final Set<String> plannedNames = new TreeSet<>();
        // Packs are visited in sorted id order, so the same request always plans tables in the
        // same order and lists taken names in that order.
        for (String packId : new TreeSet<>(processingPackIds)) {
            final List<TableDefinition> definitions = new ArrayList<>();
            for (TableDefinition definition : readDefinitions(processingContent, packId)) {
                // A table this pack already has a mapping for is skipped, so repeating an install
                // for the same packs adds nothing.
                if (findMapping(packId, definition.id()).isPresent()) {
                    LOG.debug("Lookup table [{}] of pack [{}] is already installed", definition.name(), packId);
                    continue;
                }
                // A name counts as taken when any existing adapter, cache or table already has it,
                // or when an earlier table in this same request claimed it. For example, if two
                // packs both define a table named "geo", the second add to plannedNames fails and
                // "geo" is reported.
                if (nameTaken(definition.name(), null) || !plannedNames.add(definition.name())) {
                    taken.add(definition.name());
                }
                definitions.add(definition);
            }
            toInstall.put(packId, definitions);
        }
        // The check comes before any write, so a single clash stops the whole request and no pack
        // gets a partial set of tables.
        if (!taken.isEmpty()) {
            throw new DuplicateEntityException("Lookup entities with the names [" + String.join(", ", taken)
                    + "] already exist. The processing packs requiring them could not be enabled.");
        }
        // fileOf throws BundleOperationException when a definition names a CSV file that the
        // pack's content does not hold.
        toInstall.forEach((packId, definitions) -> definitions.forEach(definition ->
                install(bundleVersion, packId, definition, fileOf(processingContent, packId, definition))));
    }

    /**
     * Removes every lookup entity installed for the given packs.
     */
    public void uninstallLookupEntities(BundleMetadata metadata,
                                        Map<String, List<BundleFile>> processingContent,
                                        Set<String> processingPackIds) {
        // An empty request skips both the log line and the mapping query.
        if (processingPackIds.isEmpty()) {
            return;
        }
        LOG.info("Removing lookup entities of processing packs {} (bundle version {})", processingPackIds, metadata.bundle().version());
        // The matching mappings are collected into a list first, so the deletes in remove run
        // while no cursor over that collection is open.
        mappings.find(Filters.in("pack_id", processingPackIds)).into(new ArrayList<>()).forEach(this::remove);
    }

    /**
     * For packs in both bundles: removes the entities of tables the new bundle no longer has and renames those whose
     * name changed (a rename to a name that is already taken is skipped with a warning).
     */
    public void handleRenamedAndRemovedTables(BundleContent oldBundleContent, BundleContent newBundleContent, Set<String> sharedPackIds) {
        // Only the new bundle's definitions are read. A mapping is matched to a definition by its
        // illuminate_id, so the table's name can change without losing the link.
        final Map<String, List<BundleFile>> newContent = newBundleContent.readProcessingContent();
        for (String packId : sharedPackIds) {
            final Map<String, TableDefinition> newDefinitions = new LinkedHashMap<>();
            readDefinitions(newContent, packId).forEach(d -> newDefinitions.put(d.id(), d));
            // Definitions with no mapping are left alone here; remapLookupEntities installs them.
            for (Document mapping : mappings.find(Filters.eq("pack_id", packId)).into(new ArrayList<>())) {
                final TableDefinition definition = newDefinitions.get(mapping.getString("illuminate_id"));
                if (definition == null) {
                    LOG.info("Removing lookup table [{}] of pack [{}]: the new bundle no longer has it", mapping.getString("name"), packId);
                    remove(mapping);
                } else if (!definition.name().equals(mapping.getString("name"))) {
                    rename(mapping, definition.name());
                }
            }
        }
    }

    /**
     * Points the lookup entities of the given packs at the new bundle's files and reloads their entries; tables new
     * in those packs are installed when their names are free.
     */
    public void remapLookupEntities(BundleContent newBundleContent, Set<String> processingPackIds) {
        final String bundleVersion = newBundleContent.readMetadata().bundle().version();
        final Map<String, List<BundleFile>> content = newBundleContent.readProcessingContent();
        for (String packId : processingPackIds) {
            for (TableDefinition definition : readDefinitions(content, packId)) {
                final BundleFile file = fileOf(content, packId, definition);
                final Optional<Document> mapping = findMapping(packId, definition.id());
                if (mapping.isPresent()) {
                    // The existing adapter keeps its id, scope, title, description and name. Only
                    // its config is replaced, so it points at the new bundle version, pack, file
                    // and columns.
                    final String adapterId = mapping.get().getString("data_adapter_id");
                    final Optional<DataAdapterDto> adapter = Optional.ofNullable(adapters.find(Filters.eq("_id", new ObjectId(adapterId))).first());
                    // When the adapter document is gone, nothing is replaced, but the entries
                    // below are still reloaded.
                    adapter.ifPresent(dto -> adapters.replaceOne(Filters.eq("_id", new ObjectId(adapterId)),
                            new DataAdapterDto(dto.id(), dto.scope(), dto.title(), dto.description(), dto.name(),
                                    adapterConfig(bundleVersion, packId, definition))));
                    // Entries are reloaded under the name stored in the mapping, not the
                    // definition's name. A rename skipped because of a name clash leaves the
                    // mapping on the old name.
                    loadEntries(mapping.get().getString("name"), definition, file);
                } else if (nameTaken(definition.name(), null)) {
                    LOG.warn("Not installing lookup table [{}] of pack [{}]: the name is already taken", definition.name(), packId);
                } else {
                    install(bundleVersion, packId, definition, file);
                }
            }
        }
    }

    private void install(String bundleVersion, String packId, TableDefinition definition, BundleFile file) {
        LOG.info("Installing lookup table [{}] of processing pack [{}]", definition.name(), packId);
        // A missing title falls back to the table name, and a missing description becomes an empty
        // string; all three entities share both values.
        final String title = definition.title() == null ? definition.name() : definition.title();
        final String description = definition.description() == null ? "" : definition.description();

        // Entries are loaded first, so a file that lacks the key or value column throws before any
        // adapter, cache, table or mapping is written.
        loadEntries(definition.name(), definition, file);

        // The adapter's id is generated here as a hex string because DataAdapterDto carries its id
        // as a string; the cache and table get ObjectIds that are stored in hex form.
        final String adapterId = new ObjectId().toHexString();
        adapters.insertOne(new DataAdapterDto(adapterId, null, title, description, definition.name(),
                adapterConfig(bundleVersion, packId, definition)));

        final ObjectId cacheId = new ObjectId();
        // The cache config holds only the illuminate cache type name.
        caches.insertOne(new Document("_id", cacheId)
                .append("title", title)
                .append("description", description)
                .append("name", definition.name())
                .append("config", new Document("type", IlluminateLookupCache.NAME)));

        final ObjectId tableId = new ObjectId();
        // The table refers to its cache and adapter by hex id. These are the same ids the mapping
        // records below, which remove and rename later turn back into ObjectIds.
        tables.insertOne(new Document("_id", tableId)
                .append("title", title)
                .append("description", description)
                .append("name", definition.name())
                .append("cache_id", cacheId.toHexString())
                .append("data_adapter_id", adapterId));

        mappings.insertOne(new Document("illuminate_id", definition.id())
                .append("pack_id", packId)
                .append("name", definition.name())
                .append("data_adapter_id", adapterId)
                .append("cache_id", cacheId.toHexString())
                .append("table_id", tableId.toHexString()));
    }

    private void remove(Document mapping) {
        final String name = mapping.getString("name");
        // The three entities are deleted by the ids in the mapping, and entries by the table name.
        // The mapping is deleted last, once everything it points at is gone.
        tables.deleteOne(Filters.eq("_id", new ObjectId(mapping.getString("table_id"))));
        caches.deleteOne(Filters.eq("_id", new ObjectId(mapping.getString("cache_id"))));
        adapters.deleteOne(Filters.eq("_id", new ObjectId(mapping.getString("data_adapter_id"))));
        entries.deleteMany(Filters.eq("table", name));
        mappings.deleteOne(Filters.eq("_id", mapping.getObjectId("_id")));
    }

    private void rename(Document mapping, String newName) {
        final String oldName = mapping.getString("name");
        // The table's own entities are passed in, so a name they already hold does not block the
        // rename; only a foreign entity with that name does.
        if (nameTaken(newName, mapping)) {
            LOG.warn("Not renaming lookup table [{}] to [{}]: the name is already taken", oldName, newName);
            return;
        }
        LOG.info("Renaming lookup table [{}] to [{}]", oldName, newName);
        tables.updateOne(Filters.eq("_id", new ObjectId(mapping.getString("table_id"))), Updates.set("name", newName));
        caches.updateOne(Filters.eq("_id", new ObjectId(mapping.getString("cache_id"))), Updates.set("name", newName));
        adapters.updateOne(Filters.eq("_id", new ObjectId(mapping.getString("data_adapter_id"))), Updates.set("name", newName));
        // Entries are keyed by table name rather than table id, so they must be moved to the new
        // name along with the other entities.
        entries.updateMany(Filters.eq("table", oldName), Updates.set("table", newName));
        mappings.updateOne(Filters.eq("_id", mapping.getObjectId("_id")), Updates.set("name", newName));
    }

    /** Whether an adapter, cache or table of this name exists that does not belong to the given mapping. */
    private boolean nameTaken(String name, @Nullable Document ownMapping) {
        // With no mapping, all three own ids are null, so any entity with the name counts as
        // taken.
        final String ownAdapter = ownMapping == null ? null : ownMapping.getString("data_adapter_id");
        final String ownCache = ownMapping == null ? null : ownMapping.getString("cache_id");
        final String ownTable = ownMapping == null ? null : ownMapping.getString("table_id");
        // The three checks short-circuit, so caches and tables are only queried when no foreign
        // adapter has the name.
        return takenBy(adapters.find(Filters.eq("name", name)).map(DataAdapterDto::id).into(new ArrayList<>()), ownAdapter)
                || takenBy(caches.find(Filters.eq("name", name)).map(d -> d.getObjectId("_id").toHexString()).into(new ArrayList<>()), ownCache)
                || takenBy(tables.find(Filters.eq("name", name)).map(d -> d.getObjectId("_id").toHexString()).into(new ArrayList<>()), ownTable);
    }

    private static boolean takenBy(Collection<String> ids, @Nullable String ownId) {
        // This is true when at least one id differs from ownId. For example, if the adapters named
        // "geo" have ids [own], the name is free; if they have ids [own, other], it is taken.
        return ids.stream().anyMatch(id -> !id.equals(ownId));
    }

    private Optional<Document> findMapping(String packId, String illuminateId) {
        // A mapping is identified by the pair of pack id and definition id, because different
        // packs may reuse the same definition id.
        return Optional.ofNullable(mappings.find(Filters.and(Filters.eq("pack_id", packId), Filters.eq("illuminate_id", illuminateId))).first());
    }

    private static IlluminateCSVFileDataAdapter.Config adapterConfig(String bundleVersion, String packId, TableDefinition definition) {
        return IlluminateCSVFileDataAdapter.Config.create(bundleVersion, packId, definition.file(), definition.keyColumn(), definition.valueColumn());
    }

    private List<TableDefinition> readDefinitions(Map<String, List<BundleFile>> processingContent, String packId) {
        // The first file of the pack whose name equals lookup_tables.json is used. A pack absent
        // from the content, or one without that file, simply has no tables.
        final Optional<BundleFile> file = processingContent.getOrDefault(packId, List.of()).stream()
                .filter(f -> LOOKUP_TABLES_FILE.equals(f.fileName()))
                .findFirst();
        if (file.isEmpty()) {
            return List.of();
        }
        try {
            return objectMapper.readValue(file.get().data(), DEFINITIONS);
        } catch (IOException e) {
            // The Jackson error is wrapped with the pack id, so the message tells which pack's
            // file could not be read.
            throw new BundleOperationException("Cannot read " + LOOKUP_TABLES_FILE + " of processing pack " + packId + ": " + e.getMessage(), e);
        }
    }

    private static BundleFile fileOf(Map<String, List<BundleFile>> processingContent, String packId, TableDefinition definition) {
        // The definition's file value is matched exactly against each file name in the pack's
        // content.
        return processingContent.getOrDefault(packId, List.of()).stream()
                .filter(f -> f.fileName().equals(definition.file()))
                .findFirst()
                .orElseThrow(() -> new BundleOperationException("Processing pack " + packId + " has no lookup file " + definition.file()));
    }

    /** Replaces the table's entries with the file's rows (key and value columns named in the header row). */
    private void loadEntries(String tableName, TableDefinition definition, BundleFile file) {
        final List<List<String>> rows = parseCsv(new String(file.data(), StandardCharsets.UTF_8));
        // An empty or blank file clears the table's entries and returns early, since there is no
        // header row to check.
        if (rows.isEmpty()) {
            entries.deleteMany(Filters.eq("table", tableName));
            return;
        }
        final List<String> header = rows.get(0);
        final int keyIndex = header.indexOf(definition.keyColumn());
        final int valueIndex = header.indexOf(definition.valueColumn());
        // The column check happens before the delete, so a bad header throws and leaves the
        // entries the table already had in place.
        if (keyIndex < 0 || valueIndex < 0) {
            throw new BundleOperationException("Lookup file " + definition.file() + " has no column " + (keyIndex < 0 ? definition.keyColumn() : definition.valueColumn()));
        }
        entries.deleteMany(Filters.eq("table", tableName));
        final List<Document> documents = new ArrayList<>();
        for (List<String> row : rows.subList(1, rows.size())) {
            if (row.size() > Math.max(keyIndex, valueIndex)) {
                documents.add(new Document("table", tableName).append("key", row.get(keyIndex)).append("value", row.get(valueIndex)));
            }
        }
        // The MongoDB driver rejects insertMany with an empty list, so a file holding only its
        // header row just leaves the table empty.
        if (!documents.isEmpty()) {
            entries.insertMany(documents);
        }
    }

    /** Comma-separated rows; double quotes enclose fields and "" inside them is a quote. Blank lines are skipped. */
    static List<List<String>> parseCsv(String text) {
        final List<List<String>> rows = new ArrayList<>();
        List<String> row = new ArrayList<>();
        final StringBuilder field = new StringBuilder();
        boolean quoted = false;
        // fieldStarted records that a line has produced a field, even an empty one. This lets a
        // line such as "," or "\"\"" still form a row, while an empty line does not.
        boolean fieldStarted = false;
        for (int i = 0; i < text.length(); i++) {
            final char c = text.charAt(i);
            if (quoted) {
                // Inside quotes, a doubled quote adds one quote character and skips the second
                // one. For example, "x,""y""" reads as x,"y".
                if (c == '"' && i + 1 < text.length() && text.charAt(i + 1) == '"') {
                    field.append('"');
                    i++;
                } else if (c == '"') {
                    quoted = false;
                } else {
                    field.append(c);
                }
            } else if (c == '"') {
                quoted = true;
                fieldStarted = true;
            } else if (c == ',') {
                row.add(field.toString());
                field.setLength(0);
                fieldStarted = true;
            } else if (c == '\n' || c == '\r') {
                if (fieldStarted || field.length() > 0) {
                    row.add(field.toString());
                    rows.add(row);
                }
                row = new ArrayList<>();
                field.setLength(0);
                fieldStarted = false;
            } else {
                field.append(c);
                fieldStarted = true;
            }
        }
        // This adds the last row when the text does not end with a line break.
        if (fieldStarted || field.length() > 0) {
            row.add(field.toString());
            rows.add(row);
        }
        return rows;
    }
}
