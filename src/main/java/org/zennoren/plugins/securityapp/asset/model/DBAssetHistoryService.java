/*
 * Stores past revisions of assets as separate documents in the "asset_history" MongoDB collection,
 * each linked to its asset through orig_id and numbered by rev. saveAssetRevision inserts a fresh
 * copy of an asset; when the configured cap is reached, it first deletes the lowest-numbered
 * revisions for that asset. The remaining methods page through revisions with the search query
 * syntax, list or fetch revisions of one asset, delete revision ranges, and group revisions dated
 * before a cutoff by their original asset.
 */
package org.zennoren.plugins.securityapp.asset.model;

import com.google.common.collect.ImmutableMap;
import com.mongodb.client.result.InsertOneResult;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.bson.conversions.Bson;
import org.graylog2.database.MongoCollection;
import org.graylog2.database.MongoCollections;
import org.graylog2.database.PaginatedList;
import org.graylog2.database.pagination.MongoPaginationHelper;
import org.graylog2.rest.models.SortOrder;
import org.graylog2.search.SearchQueryField;
import org.graylog2.search.SearchQueryParser;
import org.joda.time.DateTime;

import static com.mongodb.client.model.Filters.and;
import static com.mongodb.client.model.Filters.eq;
import static com.mongodb.client.model.Filters.gte;
import static com.mongodb.client.model.Filters.in;
import static com.mongodb.client.model.Filters.lt;
import static com.mongodb.client.model.Filters.lte;
import static org.graylog2.database.utils.MongoUtils.idEq;
import static org.graylog2.database.utils.MongoUtils.insertedIdAsString;
import static org.graylog2.database.utils.MongoUtils.stream;

public class DBAssetHistoryService {
    public static final String COLLECTION_NAME = "asset_history";
    /**
     * Cap on revisions kept per asset; a value of 0 or less turns off saving revisions.
     */
    private final Integer maxHistoryRevisions;
    private final MongoCollection<AssetDto> collection;
    private final MongoPaginationHelper<AssetDto> paginationHelper;
    private final SearchQueryParser searchQueryParser;

    public static final String ASSET_TYPE_FIELD = "details.type";
    public static final String MACHINE_OWNER_FIELD = "details.owner";
    public static final String MACHINE_IP_ADDRESSES_FIELD = "details.ip_addresses";
    public static final String MACHINE_MAC_ADDRESSES_FIELD = "details.mac_addresses";
    public static final String MACHINE_HOSTNAMES_FIELD = "details.hostnames";
    public static final String USER_USERNAME_FIELD = "details.usernames";
    public static final String USER_USER_IDS_FIELD = "details.user_ids";
    public static final String USER_EMAIL_ADDRESSES_FIELD = "details.email_addresses";
    public static final String USER_FIRST_NAME_FIELD = "details.first_name";
    public static final String USER_LAST_NAME_FIELD = "details.last_name";

    /**
     * Maps the keys accepted in search queries to document fields, with the type used to parse
     * values, so rev and priority compare as integers, rev_date as a date and id as an ObjectId.
     * Terms without a key search the name field, which is set as the default in the constructor.
     */
    static final ImmutableMap<String, SearchQueryField> ALLOWED_FIELDS = ImmutableMap.<String, SearchQueryField>builder()
            .put("name", SearchQueryField.create("name"))
            .put("id", SearchQueryField.create("_id", SearchQueryField.Type.OBJECT_ID))
            .put("orig_id", SearchQueryField.create("orig_id"))
            .put("rev", SearchQueryField.create("rev", SearchQueryField.Type.INT))
            .put("rev_date", SearchQueryField.create("rev_date", SearchQueryField.Type.DATE))
            .put("category", SearchQueryField.create("category"))
            .put("priority", SearchQueryField.create("priority", SearchQueryField.Type.INT))
            .put("type", SearchQueryField.create(ASSET_TYPE_FIELD))
            .put("owner", SearchQueryField.create(MACHINE_OWNER_FIELD))
            .put("ip_addresses", SearchQueryField.create(MACHINE_IP_ADDRESSES_FIELD))
            .put("mac_addresses", SearchQueryField.create(MACHINE_MAC_ADDRESSES_FIELD))
            .put("hostnames", SearchQueryField.create(MACHINE_HOSTNAMES_FIELD))
            .put("usernames", SearchQueryField.create(USER_USERNAME_FIELD))
            .put("user_ids", SearchQueryField.create(USER_USER_IDS_FIELD))
            .put("email_addresses", SearchQueryField.create(USER_EMAIL_ADDRESSES_FIELD))
            .put("first_name", SearchQueryField.create(USER_FIRST_NAME_FIELD))
            .put("last_name", SearchQueryField.create(USER_LAST_NAME_FIELD))
            .build();

    @Inject
    public DBAssetHistoryService(MongoCollections mongoCollections, @Named("assets_history_max_revisions") Integer maxHistoryRevisions) {
        this.collection = mongoCollections.collection(COLLECTION_NAME, AssetDto.class);
        this.paginationHelper = mongoCollections.paginationHelper(this.collection);
        this.maxHistoryRevisions = maxHistoryRevisions;
        searchQueryParser = new SearchQueryParser("name", ALLOWED_FIELDS);
    }

    /**
     * The query string is parsed against ALLOWED_FIELDS; the predicate-taking page variant is used
     * only when a filter is given.
     */
    public PaginatedList<AssetDto> findPaginated(String query, int page, int perPage, SortOrder order, String sortByField, Predicate<AssetDto> filter) {
        final Bson dbQuery = searchQueryParser.parse(query).toBson();
        final Bson sort = order.toBsonSort(sortByField);

        return filter == null
                ? paginationHelper.filter(dbQuery).sort(sort).perPage(perPage).page(page)
                : paginationHelper.filter(dbQuery).sort(sort).perPage(perPage).page(page, filter);
    }

    /**
     * Saves the given {@code asset} in the MongoDB collection, either by inserting a new object or replacing an existing
     * one if {@link AssetDto#id()} is not {@code null}
     *
     * @param asset the asset to save
     * @return the saved object
     */
    public AssetDto save(AssetDto asset) {
        final AssetDto savedAsset;
        if (asset.id() != null) {
            // Replacement matches on id and does not insert when no document has that id.
            this.collection.replaceOne(idEq(asset.id()), asset);
            savedAsset = asset;
        } else {
            final InsertOneResult result = this.collection.insertOne(asset);
            final String id = insertedIdAsString(result);
            savedAsset = asset.toBuilder().id(id).build();
        }

        return savedAsset;
    }

    public void delete(String id) {
        this.collection.deleteOne(idEq(id));
    }

    /**
     * An in filter with a single value matches documents whose field equals the value or, for an
     * array field such as hostnames, contains it. Returns null when nothing matches.
     */
    public AssetDto findOne(String field, String value) {
        return collection.find(in(field, value)).first();
    }

    /**
     * Same matching as findOne but over all documents; callers close the stream, as
     * saveAssetRevision does.
     */
    public Stream<AssetDto> streamAllByAssetField(String fieldName, String value) {
        return stream(collection.find(in(fieldName, value)));
    }

    /**
     * Revisions of one asset, ordered from the lowest rev upward.
     */
    public Stream<AssetDto> streamAllOrderedRevisions(String assetID) {
        final Bson query = eq("orig_id", assetID);
        final Bson sort = SortOrder.ASCENDING.toBsonSort("rev");
        return stream(collection.find(query).sort(sort));
    }

    /**
     * Empty when the asset has no revision with that number.
     */
    public Optional<AssetDto> getRevision(String id, Integer revNum) {
        final Bson query = and(eq("orig_id", id), eq("rev", revNum));
        return Optional.ofNullable(collection.find(query).first());
    }

    /**
     * The given asset's id is its original id. It is used to count existing revisions by orig_id
     * and is then cleared so that save inserts a new document with its own id.
     */
    public void saveAssetRevision(AssetDto revision) {
        if (maxHistoryRevisions > 0) {
            // Get number of revisions for ID
            try (Stream<AssetDto> stream = streamAllByAssetField("orig_id", revision.id())) {
                List<AssetDto> existingRevisions = stream.toList();
                // If there are less than the max number of revisions then just save, otherwise delete oldest and save
                if (existingRevisions.size() >= maxHistoryRevisions) {
                    // The oldest revisions are removed so that, after this save, the count equals the cap.
                    existingRevisions.stream()
                            .sorted(Comparator.comparingInt(AssetDto::revision))
                            .limit(existingRevisions.size() - maxHistoryRevisions + 1L)
                            .forEach(oldestRevision -> this.delete(oldestRevision.id()));
                }
            }
            save(revision.toBuilder().id(null).build());
        }
    }

    /**
     * Both bounds are inclusive, so min 2 and max 4 removes revisions 2, 3 and 4 of that asset.
     */
    public void deleteRevisions(String origID, int min, int max) {
        Bson revisionQuery =  and(gte("rev", min), lte("rev", max));
        Bson query = and(eq("orig_id", origID), revisionQuery);
        collection.deleteMany(query);
    }

    /**
     * Matches rev_date strictly before the cutoff. groupingBy keeps encounter order, so each
     * asset's list stays sorted by ascending rev.
     */
    public Map<String, List<AssetDto>> getRevisionsOlderThan(DateTime date) {
        final Bson query = lt("rev_date", date);
        final Bson sort = SortOrder.ASCENDING.toBsonSort("rev");
        try (Stream<AssetDto> stream = stream(collection.find(query).sort(sort))) {
            return stream.collect(Collectors.groupingBy(AssetDto::originalId));
        }
    }

    /**
     * Every revision of every asset, unsorted and unfiltered; the caller closes the stream.
     */
    public Stream<AssetDto> streamAll() {
        return stream(collection.find());
    }
}
