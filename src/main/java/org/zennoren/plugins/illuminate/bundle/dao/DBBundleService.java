/*
 * Stores BundleRecord documents in MongoDB and answers the BundleService queries over them.
 * Lookups by version or by the enabled, cached and previous flags go through findOne, which yields
 * whichever matching document the query returns first. Pack-level changes are read, rewritten in
 * Java and written back whole: updateBundle loads the record by version, applies a change, and
 * save replaces the document by its id. setCached and markIndexUpdateAsExecuted instead update
 * fields in place. The field name constants must match BundleRecord's JSON property names, and id
 * is stored as the ObjectId _id.
 */
package org.zennoren.plugins.illuminate.bundle.dao;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.ReplaceOptions;
import com.mongodb.client.model.Updates;

import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.UnaryOperator;
import java.util.stream.Stream;

import org.bson.conversions.Bson;
import org.bson.types.ObjectId;
import org.graylog2.database.MongoCollections;
import org.zennoren.plugins.illuminate.rest.PackFilterOptions;

/**
 * The bundles in the MongoDB collection {@code illuminate_bundles}.
 */
public class DBBundleService implements BundleService {
    public static final String COLLECTION_NAME = "illuminate_bundles";

    /**
     * Queries on _id convert the record's hex string id with new ObjectId, which throws
     * IllegalArgumentException for a string that is not a 24-character hex ObjectId.
     */
    private static final String FIELD_ID = "_id";
    private static final String FIELD_VERSION = "version";
    private static final String FIELD_ENABLED = "enabled";
    private static final String FIELD_CACHED = "cached";
    private static final String FIELD_PREVIOUS = "previous";
    private static final String FIELD_EXECUTED_INDEX_UPDATES = "executed_index_updates";

    private final MongoCollection<BundleRecord> collection;
    private final ObjectMapper objectMapper;

    @Inject
    public DBBundleService(MongoCollections mongoCollections, ObjectMapper objectMapper) {
        this.collection = mongoCollections.collection(COLLECTION_NAME, BundleRecord.class);
        this.objectMapper = objectMapper;
    }

    @Override
    public BundleRecord save(BundleRecord bundle) {
        // A record without an id gets a fresh ObjectId. The upsert below then inserts it, while a
        // record with an id replaces the stored document with that id, or inserts one if none
        // exists.
        final BundleRecord toSave = bundle.id() == null ? bundle.toBuilder().id(new ObjectId().toHexString()).build() : bundle;
        collection.replaceOne(Filters.eq(FIELD_ID, new ObjectId(toSave.id())), toSave, new ReplaceOptions().upsert(true));
        return toSave;
    }

    @Override
    public long countTotalBundles() {
        return collection.countDocuments();
    }

    @Override
    public long countBundlesByVersion(String version) {
        return collection.countDocuments(Filters.eq(FIELD_VERSION, version));
    }

    @Override
    public Optional<BundleRecord> readOneByVersion(String version) {
        return findOne(Filters.eq(FIELD_VERSION, version));
    }

    @Override
    public Stream<BundleRecord> streamAll() {
        // All documents are read into a list first, so the returned stream holds no open database
        // cursor and needs no closing.
        return collection.find().into(new ArrayList<>()).stream();
    }

    @Override
    public long delete(String id) {
        return collection.deleteOne(Filters.eq(FIELD_ID, new ObjectId(id))).getDeletedCount();
    }

    @Override
    public Optional<BundleRecord> getActiveBundle() {
        // Only the enabled flag is checked. If several documents were enabled, the one the query
        // returns first wins.
        return findOne(Filters.eq(FIELD_ENABLED, true));
    }

    @Override
    public Optional<BundleRecord> getCachedBundle() {
        // The extra ne(enabled, true) keeps an active bundle that is still flagged cached from
        // being reported as the cached one. It also matches documents with no enabled field.
        return findOne(Filters.and(Filters.eq(FIELD_CACHED, true), Filters.ne(FIELD_ENABLED, true)));
    }

    @Override
    public Optional<BundleRecord> getPreviousBundle() {
        return findOne(Filters.and(Filters.eq(FIELD_PREVIOUS, true), Filters.ne(FIELD_ENABLED, true)));
    }

    @Override
    public void setCached(String version) {
        // First every other cached bundle is cleared, then this version is flagged. If no bundle
        // has this version, the second update matches nothing and no bundle is left cached.
        collection.updateMany(Filters.and(Filters.eq(FIELD_CACHED, true), Filters.ne(FIELD_VERSION, version)), Updates.set(FIELD_CACHED, false));
        collection.updateOne(Filters.eq(FIELD_VERSION, version), Updates.set(FIELD_CACHED, true));
    }

    @Override
    public void markPacksAsEnabled(String version, Set<String> processingPackIds, Set<String> spotlightPackIds) {
        setPacksEnabled(version, processingPackIds, spotlightPackIds, true);
    }

    @Override
    public void markPacksAsDisabled(String version, Set<String> processingPackIds, Set<String> spotlightPackIds) {
        setPacksEnabled(version, processingPackIds, spotlightPackIds, false);
    }

    private void setPacksEnabled(String version, Set<String> processingPackIds, Set<String> spotlightPackIds, boolean enabled) {
        // Only packs whose ids appear in the given sets change. Unknown ids are ignored, and the
        // whole record is saved back through updateBundle.
        updateBundle(version, bundle -> bundle.toBuilder()
                .packs(bundle.packs().stream()
                        .map(p -> processingPackIds.contains(p.packId()) ? p.toBuilder().enabled(enabled).build() : p)
                        .toList())
                .spotlightPacks(bundle.spotlightPacks().stream()
                        .map(p -> spotlightPackIds.contains(p.packId()) ? p.toBuilder().enabled(enabled).build() : p)
                        .toList())
                .build());
    }

    @Override
    public void setContentPackIdForSpotlightPack(String version, String spotlightPackId, String contentPackId) {
        // Every spotlight pack with this id gets the content pack id. Other packs are copied
        // unchanged.
        updateBundle(version, bundle -> bundle.toBuilder()
                .spotlightPacks(bundle.spotlightPacks().stream()
                        .map(p -> p.packId().equals(spotlightPackId) ? p.toBuilder().contentPackId(contentPackId).build() : p)
                        .toList())
                .build());
    }

    @Override
    public void markIndexUpdateAsExecuted(String version, String updateFileName) {
        // addToSet stores each file name at most once, so marking the same update twice leaves one
        // entry. Only the first document with this version is updated.
        collection.updateOne(Filters.eq(FIELD_VERSION, version), Updates.addToSet(FIELD_EXECUTED_INDEX_UPDATES, updateFileName));
    }

    /**
     * Reads the values over the packs of the bundles that are listed to users: the active and the
     * cached one. List values contribute each element.
     */
    @Override
    public PackFilterOptions distinctPackFieldValues(Collection<String> fields) {
        // Each requested field starts with an empty set, so a field that no pack has still appears
        // in the result with an empty list. Insertion order keeps fields in request order and
        // values in first-seen order.
        final Map<String, Set<Object>> values = new LinkedHashMap<>();
        fields.forEach(field -> values.put(field, new LinkedHashSet<>()));
        // A bundle that is both enabled and cached matches once, so its packs are counted once.
        final List<BundleRecord> bundles = collection.find(Filters.or(Filters.eq(FIELD_ENABLED, true), Filters.eq(FIELD_CACHED, true))).into(new ArrayList<>());
        for (BundleRecord bundle : bundles) {
            // Core packs are skipped. The identity map only widens the element type to Object so
            // that the two pack streams can be concatenated.
            final Stream<Object> processing = bundle.packs().stream().filter(p -> !p.isCore()).map(p -> p);
            final Stream<Object> spotlight = bundle.spotlightPacks().stream().filter(p -> !p.isCore()).map(p -> p);
            Stream.concat(processing, spotlight).forEach(pack -> {
                // Each pack is converted to a map keyed by the names the ObjectMapper writes, so
                // fields must be requested by those JSON names.
                final Map<String, Object> packFields = objectMapper.convertValue(pack, new TypeReference<Map<String, Object>>() {});
                values.forEach((field, fieldValues) -> {
                    final Object value = packFields.get(field);
                    // List fields contribute their non-null elements. With field "tags" and packs
                    // tagged [a, b] and [b], the values become [a, b]. Null scalar values and
                    // missing fields add nothing.
                    if (value instanceof Collection<?> list) {
                        list.stream().filter(v -> v != null).forEach(fieldValues::add);
                    } else if (value != null) {
                        fieldValues.add(value);
                    }
                });
            });
        }
        final Map<String, List<Object>> options = new LinkedHashMap<>();
        // The sets become immutable lists, so the returned options cannot be changed by the
        // caller.
        values.forEach((field, fieldValues) -> options.put(field, List.copyOf(fieldValues)));
        return new PackFilterOptions(options);
    }

    private Optional<BundleRecord> findOne(Bson filter) {
        // find(...).first() gives null when nothing matches, which becomes an empty Optional.
        return Optional.ofNullable(collection.find(filter).first());
    }

    private void updateBundle(String version, UnaryOperator<BundleRecord> change) {
        // When no bundle has this version, nothing is saved and no error is raised. Because save
        // replaces by id, every field of the changed record is written back.
        readOneByVersion(version).ifPresent(bundle -> save(change.apply(bundle)));
    }
}
