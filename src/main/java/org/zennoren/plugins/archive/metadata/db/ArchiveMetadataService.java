/*
 * Stores and queries archive catalog entries in the "archive_catalog" MongoDB collection, where
 * the backend id together with the archive id identifies an entry. save looks that pair up first,
 * so saving an archive again replaces its entry instead of adding a second one. The finders and
 * the lists read the same collection; the lists put the newest creation time first unless the
 * caller chooses the order. catalog and exportFilenames share one case-insensitive index-name
 * filter.
 */
package org.zennoren.plugins.archive.metadata.db;

import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Sorts;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.bson.conversions.Bson;
import org.graylog2.database.MongoCollection;
import org.graylog2.database.MongoCollections;
import org.graylog2.database.PaginatedList;
import org.graylog2.database.pagination.MongoPaginationHelper;
import org.graylog2.database.utils.MongoUtils;
import org.zennoren.plugins.archive.metadata.db.dto.CatalogEntryDTO;
import org.zennoren.plugins.archive.metadata.db.dto.SegmentDTO;

import static com.mongodb.client.model.Filters.and;
import static com.mongodb.client.model.Filters.eq;
import static org.graylog2.database.utils.MongoUtils.idEq;

/**
 * The archive catalog in MongoDB: one entry per finished archive and backend.
 */
@Singleton
public class ArchiveMetadataService {
    public static final String COLLECTION_NAME = "archive_catalog";

    private final MongoCollection<CatalogEntryDTO> collection;
    private final MongoUtils<CatalogEntryDTO> mongoUtils;
    private final MongoPaginationHelper<CatalogEntryDTO> paginationHelper;

    /**
     * The utils and the pagination helper are bound to the same collection, so get and delete act
     * on the entries that save writes.
     */
    @Inject
    public ArchiveMetadataService(MongoCollections mongoCollections) {
        this.collection = mongoCollections.collection(COLLECTION_NAME, CatalogEntryDTO.class);
        this.mongoUtils = mongoCollections.utils(collection);
        this.paginationHelper = mongoCollections.paginationHelper(collection);
    }

    /**
     * Stores the entry, replacing the backend's entry of the same archive (whose id it keeps).
     */
    public CatalogEntryDTO save(CatalogEntryDTO entry) {
        // The match is on both ids, so one archive saved for two backends gives two separate
        // entries.
        final Optional<CatalogEntryDTO> existing = findByBackendAndArchiveId(entry.backendId(), entry.archiveId());
        if (existing.isPresent()) {
            // The stored id is kept, so get with that id still finds the entry after it is saved
            // again.
            final CatalogEntryDTO replacement = withId(entry, existing.get().id());
            collection.replaceOne(idEq(existing.get().id()), replacement);
            return replacement;
        }
        // The id is cleared before inserting so that MongoDB assigns a new ObjectId; the returned
        // copy carries that id as a string. Any id the caller set on a new entry is dropped.
        return withId(entry, MongoUtils.insertedIdAsString(collection.insertOne(withId(entry, null))));
    }

    public Optional<CatalogEntryDTO> findByBackendAndArchiveId(String backendId, String archiveId) {
        return Optional.ofNullable(collection.find(and(
                eq(CatalogEntryDTO.FIELD_BACKEND_ID, backendId),
                eq(CatalogEntryDTO.FIELD_ARCHIVE_ID, archiveId))).first());
    }

    /**
     * The entry of the archive in any backend, the oldest first when several hold it.
     */
    public Optional<CatalogEntryDTO> findByArchiveId(String archiveId) {
        // The sort is ascending on created_at, so first() is the oldest entry. When no backend
        // holds the archive the result is empty.
        return Optional.ofNullable(collection.find(eq(CatalogEntryDTO.FIELD_ARCHIVE_ID, archiveId))
                .sort(Sorts.ascending(CatalogEntryDTO.FIELD_CREATED_AT)).first());
    }

    public Optional<CatalogEntryDTO> get(String entryId) {
        return mongoUtils.getById(entryId);
    }

    public List<CatalogEntryDTO> all() {
        // Newest creation time first; the same order is used for allForBackend.
        return collection.find().sort(Sorts.descending(CatalogEntryDTO.FIELD_CREATED_AT)).into(new ArrayList<>());
    }

    public List<CatalogEntryDTO> allForBackend(String backendId) {
        return collection.find(eq(CatalogEntryDTO.FIELD_BACKEND_ID, backendId))
                .sort(Sorts.descending(CatalogEntryDTO.FIELD_CREATED_AT)).into(new ArrayList<>());
    }

    /**
     * One page of the entries whose index name holds the query (any case; every entry for a blank
     * query), sorted on the field in the order ("asc", otherwise descending).
     */
    public PaginatedList<CatalogEntryDTO> catalog(int page, int perPage, String sort, String order, @Nullable String query) {
        // The index-name filter and the chosen sort are applied before paging, so page numbers
        // count only the matching entries.
        return paginationHelper
                .filter(indexNameFilter(query))
                .sort(sort(sort, order))
                .perPage(perPage)
                .page(page);
    }

    /**
     * The segment file names of at most limit entries whose index name holds the query, the
     * entries sorted descending on the field.
     */
    public List<String> exportFilenames(@Nullable String query, int limit, String sort) {
        final List<String> filenames = new ArrayList<>();
        // The limit counts entries, not file names: a limit of 2 with three segments per entry
        // gives six names. Names are added entry by entry, in each entry's segment order. Unlike
        // catalog, the sort here is always descending.
        collection.find(indexNameFilter(query)).sort(Sorts.descending(sort)).limit(limit)
                .forEach(entry -> entry.segments().stream().map(SegmentDTO::path).forEach(filenames::add));
        return filenames;
    }

    public boolean delete(String entryId) {
        return mongoUtils.deleteById(entryId);
    }

    private static Bson indexNameFilter(@Nullable String query) {
        // A null, empty or whitespace-only query gives an empty filter document, which matches
        // every entry.
        if (StringUtils.isBlank(query)) {
            return new Document();
        }
        // Pattern.quote makes the trimmed query match literally, so "a.b" matches "a.b" but not
        // "axb". The regex is unanchored, so the text may appear anywhere in the name, and "i"
        // ignores case.
        return Filters.regex(CatalogEntryDTO.FIELD_INDEX_NAME, Pattern.quote(query.trim()), "i");
    }

    private static Bson sort(String field, String order) {
        // The order is lower-cased in the root locale, so "ASC" and "Asc" sort ascending; every
        // other value, including "desc", sorts descending.
        return "asc".equals(order.toLowerCase(Locale.ROOT)) ? Sorts.ascending(field) : Sorts.descending(field);
    }

    /**
     * The record is immutable, so setting an id means copying all eleven components.
     */
    private static CatalogEntryDTO withId(CatalogEntryDTO entry, @Nullable String id) {
        return new CatalogEntryDTO(id, entry.backendId(), entry.archiveId(), entry.indexName(), entry.createdAt(),
                entry.creationDuration(), entry.documentCount(), entry.timestampMin(), entry.timestampMax(),
                entry.streams(), entry.segments());
    }
}
