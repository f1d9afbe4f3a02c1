/*
 * Stores priority entries, each a text and a number, in asset_priorities. Serves paged search,
 * lookups by id, text or number, a stream sorted by number, saves, and single-field updates.
 * Search terms with no field match text, and priority terms are parsed as integers. incrementAll
 * shifts every stored number up by one, the same shift DBAssetService.incrementAllPriorities makes
 * on assets.
 */
package org.zennoren.plugins.securityapp.asset.model;

import com.google.common.collect.ImmutableMap;
import com.mongodb.client.model.Updates;
import com.mongodb.client.result.InsertOneResult;

import jakarta.inject.Inject;

import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.bson.Document;
import org.bson.conversions.Bson;
import org.graylog2.database.MongoCollection;
import org.graylog2.database.MongoCollections;
import org.graylog2.database.PaginatedList;
import org.graylog2.database.pagination.MongoPaginationHelper;
import org.graylog2.database.utils.MongoUtils;
import org.graylog2.rest.models.SortOrder;
import org.graylog2.search.SearchQueryField;
import org.graylog2.search.SearchQueryParser;
import org.zennoren.plugins.securityapp.common.model.Priority;

import static com.mongodb.client.model.Filters.eq;
import static org.graylog2.database.utils.MongoUtils.idEq;
import static org.graylog2.database.utils.MongoUtils.insertedIdAsString;
import static org.graylog2.database.utils.MongoUtils.stream;

/**
 * The asset priorities, each a text with a number.
 */
public class DBPriorityService {
    public static final String COLLECTION_NAME = "asset_priorities";

    private final MongoCollection<Priority> collection;
    private final MongoPaginationHelper<Priority> paginationHelper;
    private final MongoUtils<Priority> mongoUtils;
    /**
     * Typing priority as INT makes a term such as priority:3 compare numbers rather than text.
     */
    private final SearchQueryParser searchQueryParser = new SearchQueryParser("text", ImmutableMap.of(
            "text", SearchQueryField.create("text"),
            "priority", SearchQueryField.create("priority", SearchQueryField.Type.INT)));

    @Inject
    public DBPriorityService(MongoCollections mongoCollections) {
        this.collection = mongoCollections.collection(COLLECTION_NAME, Priority.class);
        this.paginationHelper = mongoCollections.paginationHelper(collection);
        this.mongoUtils = mongoCollections.utils(collection);
    }

    public PaginatedList<Priority> findPaginated(String query, int page, int perPage, Bson sort, Predicate<Priority> filter) {
        // A null filter pages plainly. A predicate runs in Java through the helper's two-argument
        // page variant.
        final MongoPaginationHelper<Priority> helper = paginationHelper.filter(searchQueryParser.parse(query).toBson()).sort(sort).perPage(perPage);
        return filter == null ? helper.page(page) : helper.page(page, filter);
    }

    public Optional<Priority> get(String id) {
        return mongoUtils.getById(id);
    }

    public Optional<Priority> getByText(String text) {
        return Optional.ofNullable(collection.find(eq("text", text)).first());
    }

    public Optional<Priority> getByValue(Integer priority) {
        // Returns the first match, or empty when there is none. Nothing here keeps numbers unique,
        // so a repeated number yields just one of its entries.
        return Optional.ofNullable(collection.find(eq("priority", priority)).first());
    }

    /** Highest number first. */
    public Stream<Priority> streamAllOrdered() {
        // Sorts by priority, highest first: entries numbered 1, 3 and 2 stream as 3, 2, 1.
        return stream(collection.find().sort(SortOrder.DESCENDING.toBsonSort("priority")));
    }

    public Priority save(Priority priority) {
        // An id replaces the stored entry without upsert and returns the argument. Without an id,
        // the insert's generated id is set on a copy.
        if (priority.id() != null) {
            collection.replaceOne(idEq(priority.id()), priority);
            return priority;
        }
        final InsertOneResult result = collection.insertOne(priority);
        return priority.toBuilder().id(insertedIdAsString(result)).build();
    }

    public void incrementAll() {
        // The empty Document matches every entry, so numbers 1, 2, 3 become 2, 3, 4.
        collection.updateMany(new Document(), Updates.inc("priority", 1));
    }

    public void updateText(String id, String text) {
        // Sets only this field on the entry with that id. An unknown id changes nothing.
        collection.updateOne(idEq(id), Updates.set("text", text));
    }

    public void updatePriority(String id, int priority) {
        collection.updateOne(idEq(id), Updates.set("priority", priority));
    }

    public void delete(String id) {
        // Drops the deletion result, so an unknown id passes silently.
        mongoUtils.deleteById(id);
    }
}
