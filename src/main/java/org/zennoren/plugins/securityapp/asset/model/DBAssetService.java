/*
 * Reads and writes documents in the assets collection: paged search, lookups, inserts and
 * replacements, removal of scanner vulnerabilities, bulk vulnerability-factor writes and priority
 * shifts. Search text is parsed with the same field map as DBAssetHistoryService. The two
 * *AndPostEvent methods post an AssetChangedEvent after their write. The other write methods post
 * nothing.
 */
package org.zennoren.plugins.securityapp.asset.model;

import com.mongodb.client.model.Filters;
import com.mongodb.client.model.UpdateOneModel;
import com.mongodb.client.model.Updates;
import com.mongodb.client.result.InsertOneResult;

import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.bson.BsonValue;
import org.bson.conversions.Bson;
import org.bson.types.ObjectId;
import org.graylog2.database.MongoCollection;
import org.graylog2.database.MongoCollections;
import org.graylog2.database.PaginatedList;
import org.graylog2.database.pagination.MongoPaginationHelper;
import org.graylog2.database.utils.MongoUtils;
import org.graylog2.events.ClusterEventBus;
import org.graylog2.search.SearchQueryField;
import org.graylog2.search.SearchQueryParser;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

import static com.mongodb.client.model.Filters.eq;
import static com.mongodb.client.model.Filters.in;
import static org.graylog2.database.utils.MongoUtils.idEq;
import static org.graylog2.database.utils.MongoUtils.insertedIdAsString;
import static org.graylog2.database.utils.MongoUtils.stream;

/**
 * The stored assets. Saves and deletes through the *AndPostEvent methods are posted on the cluster event bus.
 */
public class DBAssetService {
    public static final String COLLECTION_NAME = "assets";
    private static final String VULNERABILITIES = "vulnerabilities";

    private final MongoCollection<AssetDto> collection;
    private final MongoPaginationHelper<AssetDto> paginationHelper;
    private final MongoPaginationHelper<AssetIdAndName> labelPaginationHelper;
    private final MongoUtils<AssetDto> mongoUtils;
    private final ClusterEventBus clusterEventBus;
    /**
     * Uses DBAssetHistoryService.ALLOWED_FIELDS, so asset search accepts the fields of that map. A
     * term with no field is matched against name.
     */
    private final SearchQueryParser searchQueryParser = new SearchQueryParser("name", DBAssetHistoryService.ALLOWED_FIELDS);

    /** Posted when an asset was saved or deleted. */
    public record AssetChangedEvent(String assetId, boolean deleted) {
    }

    /**
     * bulkSetVulnerabilityFactors takes these in a Set, and record equality covers both fields.
     * Two identical updates therefore collapse into one. Two updates for one asset with different
     * factors both stay and are written in the set's iteration order.
     */
    public record VulnerabilityFactorUpdate(String assetId, Double vulnerabilityFactor) {
    }

    @Inject
    public DBAssetService(MongoCollections mongoCollections, ClusterEventBus clusterEventBus) {
        this.collection = mongoCollections.collection(COLLECTION_NAME, AssetDto.class);
        this.paginationHelper = mongoCollections.paginationHelper(collection);
        this.labelPaginationHelper = mongoCollections.paginationHelper(mongoCollections.collection(COLLECTION_NAME, AssetIdAndName.class));
        this.mongoUtils = mongoCollections.utils(collection);
        this.clusterEventBus = clusterEventBus;
    }

    /**
     * Turns the query into a Mongo filter, then sorts and pages. A null filter pages plainly. A
     * predicate runs in Java through the helper's two-argument page variant.
     */
    public PaginatedList<AssetDto> findPaginated(String query, int page, int perPage, Bson sort, Predicate<AssetDto> filter) {
        final MongoPaginationHelper<AssetDto> helper = paginationHelper.filter(searchQueryParser.parse(query).toBson()).sort(sort).perPage(perPage);
        return filter == null ? helper.page(page) : helper.page(page, filter);
    }

    public PaginatedList<AssetIdAndName> findPaginatedLabels(String query, int page, int perPage, Bson sort) {
        return labelPaginationHelper.filter(searchQueryParser.parse(query).toBson()).sort(sort).perPage(perPage).page(page);
    }

    public Optional<AssetDto> get(String id) {
        return mongoUtils.getById(id);
    }

    public Optional<AssetDto> getWithName(String name) {
        return Optional.ofNullable(collection.find(eq("name", name)).first());
    }

    /** Inserts an asset without id, with its creation time where it has none; replaces the one with its id. */
    public AssetDto save(AssetDto asset) {
        // An id means replacement. replaceOne without upsert writes nothing when no document has
        // that id, yet the asset is still returned as given.
        if (asset.id() != null) {
            collection.replaceOne(idEq(asset.id()), asset);
            return asset;
        }
        final AssetDto created = asset.createdAt() != null ? asset : asset.toBuilder().createdAt(DateTime.now(DateTimeZone.UTC)).build();
        final InsertOneResult result = collection.insertOne(created);
        // Only a new asset without a creation time gets the current UTC time. The returned copy
        // carries the insert's generated id.
        return created.toBuilder().id(insertedIdAsString(result)).build();
    }

    public AssetDto saveAndPostEvent(AssetDto asset) {
        final AssetDto saved = save(asset);
        // Posts deleted=false for both inserts and replacements, with the saved id, so listeners
        // get the new id of an inserted asset.
        clusterEventBus.post(new AssetChangedEvent(saved.id(), false));
        return saved;
    }

    public void deleteAndPostEvent(String id) {
        // Posts an event only when deleteById reports true, so an unknown id posts nothing.
        if (mongoUtils.deleteById(id)) {
            clusterEventBus.post(new AssetChangedEvent(id, true));
        }
    }

    public Stream<AssetDto> streamWithCategory(String category) {
        return stream(collection.find(eq("category", category)));
    }

    public Stream<AssetDto> streamWithPriority(Integer priority) {
        return stream(collection.find(eq("priority", priority)));
    }

    public Stream<AssetDto> streamAllByIdField(String field, Collection<ObjectId> ids) {
        return stream(collection.find(in(field, ids)));
    }

    public List<AssetDto> getAllByAssetField(String field, String value) {
        return collection.find(in(field, value)).into(new ArrayList<>());
    }

    /** Removes the vulnerabilities of the given scans of a scanner; answers how many assets changed. */
    public long clearVulnerabilities(String scannerId, Set<String> scanIds) {
        // Example: for scanner A and scans {s1}, an asset with vulnerabilities from A's s1 and s2
        // keeps the s2 entries and counts as one modified asset.
        return pullVulnerabilities(Filters.and(eq("scanner_id", scannerId), in("scan_id", scanIds)), scannerId);
    }

    /** Removes every vulnerability of a scanner; answers how many assets changed. */
    public long clearVulnerabilities(String scannerId) {
        return pullVulnerabilities(eq("scanner_id", scannerId), scannerId);
    }

    private long pullVulnerabilities(Bson condition, String scannerId) {
        // The outer filter picks assets that hold at least one vulnerability of the scanner. The
        // pull condition is matched against each array element, so scanner_id and scan_id name the
        // vulnerability's own fields. A matched asset that loses nothing is not counted as
        // modified.
        return collection.updateMany(eq(VULNERABILITIES + ".scanner_id", scannerId), Updates.pull(VULNERABILITIES, condition)).getModifiedCount();
    }

    public void bulkSetVulnerabilityFactors(Set<VulnerabilityFactorUpdate> updates) {
        // Skips an empty set, because the driver rejects a bulk write with no requests.
        if (!updates.isEmpty()) {
            // Sets vulnerability_factor on one asset per update. A null factor is stored as null,
            // and an id with no document changes nothing.
            collection.bulkWrite(updates.stream()
                    .map(update -> new UpdateOneModel<AssetDto>(idEq(update.assetId()), Updates.set("vulnerability_factor", update.vulnerabilityFactor())))
                    .toList());
        }
    }

    public long deleteByImportedFrom(String importId) {
        return collection.deleteMany(eq("imported_from", importId)).getDeletedCount();
    }

    /** Each field's distinct stored values; a search field name stands for its stored field. */
    public AssetFilterOptions distinctFieldValues(List<String> fields) {
        final Map<String, List<Object>> options = new LinkedHashMap<>();
        for (String field : fields) {
            final SearchQueryField searchField = DBAssetHistoryService.ALLOWED_FIELDS.get(field);
            // Swaps a search field name for its stored field, so distinct runs on the stored name
            // while the result stays keyed by the name asked. A name not in the map is used as the
            // stored name.
            final String dbField = searchField != null ? searchField.dbField() : field;
            options.put(field, collection.distinct(dbField, BsonValue.class).map(DBAssetService::plainValue).into(new ArrayList<>()));
        }
        return new AssetFilterOptions(options);
    }

    /**
     * Unwraps strings, 32- and 64-bit integers, doubles and booleans to Java values, and ObjectIds
     * to hex strings. Other types, such as dates or documents, fall back to toString. Example: an
     * INT64 7 becomes Long 7.
     */
    private static Object plainValue(BsonValue value) {
        return switch (value.getBsonType()) {
            case STRING -> value.asString().getValue();
            case INT32 -> value.asInt32().getValue();
            case INT64 -> value.asInt64().getValue();
            case DOUBLE -> value.asDouble().getValue();
            case BOOLEAN -> value.asBoolean().getValue();
            case OBJECT_ID -> value.asObjectId().getValue().toHexString();
            default -> value.toString();
        };
    }

    public void incrementAllPriorities() {
        // Raises each asset priority by 1, e.g. 2 to 3, and skips assets whose priority is missing
        // or null. DBPriorityService.incrementAll makes the same shift on the stored priority
        // entries.
        collection.updateMany(Filters.and(Filters.exists("priority", true), Filters.ne("priority", null)), Updates.inc("priority", 1));
    }
}
