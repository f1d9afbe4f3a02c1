/*
 * Reads and writes the stored Sigma rules through a typed collection and the pagination and id
 * helpers that the constructor binds to it. Saving inserts or replaces whole rules, while
 * setEventDefinitionId and removeStreamFromAll change single fields in place. Lookups go by
 * database id, stream, event definition id, Sigma id or detection name. Listing pages through
 * rules with a parsed search query plus an optional predicate. The collection name and the Sigma
 * id path are public so migrations can work on the raw documents.
 */
package org.zennoren.plugins.securityapp.sigma.model;

import com.google.common.collect.ImmutableMap;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Updates;
import com.mongodb.client.result.InsertOneResult;

import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.bson.Document;
import org.bson.conversions.Bson;
import org.graylog2.database.MongoCollection;
import org.graylog2.database.MongoCollections;
import org.graylog2.database.PaginatedList;
import org.graylog2.database.pagination.MongoPaginationHelper;
import org.graylog2.database.utils.MongoUtils;
import org.graylog2.search.SearchQueryField;
import org.graylog2.search.SearchQueryParser;
import org.joda.time.DateTimeZone;
import org.zennoren.plugins.securityapp.sigma.rest.SigmaRuleFilterOptions;
import org.zennoren.plugins.securityapp.sigma.rules.Level;
import org.zennoren.plugins.securityapp.sigma.rules.Status;
import org.zennoren.plugins.securityapp.sigma.rules.detection.SigmaDetectionRule;

import static org.graylog2.database.utils.MongoUtils.idEq;
import static org.graylog2.database.utils.MongoUtils.insertedIdAsString;
import static org.graylog2.database.utils.MongoUtils.stream;
import static org.graylog2.database.utils.MongoUtils.stringIdsIn;

/**
 * The stored Sigma rules. A rule's Sigma id is unique among the rules that have one (an index that a migration makes).
 */
public class DBSigmaRuleService {
    public static final String COLLECTION_NAME = "sigma_rules";
    /**
     * Path of the Sigma id inside the embedded parsed rule; the index migration and
     * getByRuleIdOrName both use it.
     */
    public static final String FIELD_RULE_ID = "parsed_rule.id";

    private final MongoCollection<SigmaRuleDto> collection;
    private final MongoPaginationHelper<SigmaRuleDto> paginationHelper;
    private final MongoUtils<SigmaRuleDto> mongoUtils;
    /**
     * Bare query words search title; the keys level, status and enabled are matched against
     * parsed_rule.level, parsed_rule.status and the boolean enabled field.
     */
    private final SearchQueryParser searchQueryParser = new SearchQueryParser("title", ImmutableMap.of(
            "title", SearchQueryField.create("title"),
            "level", SearchQueryField.create("parsed_rule.level"),
            "status", SearchQueryField.create("parsed_rule.status"),
            "enabled", SearchQueryField.create("enabled", SearchQueryField.Type.BOOLEAN)));

    @Inject
    public DBSigmaRuleService(MongoCollections mongoCollections) {
        this.collection = mongoCollections.collection(COLLECTION_NAME, SigmaRuleDto.class);
        this.paginationHelper = mongoCollections.paginationHelper(collection);
        this.mongoUtils = mongoCollections.utils(collection);
    }

    public SigmaRuleDto save(SigmaRuleDto rule) {
        // A rule with an id replaces the stored document whole and is returned as given.
        // replaceOne does not insert, so an id with no stored document changes nothing.
        if (rule.id() != null) {
            collection.replaceOne(idEq(rule.id()), rule);
            return rule;
        }
        // A new rule is inserted and a copy carrying the generated id is returned; build derives
        // the title from the parsed rule again.
        final InsertOneResult result = collection.insertOne(rule);
        return rule.toBuilder().id(insertedIdAsString(result)).build();
    }

    public Optional<SigmaRuleDto> get(String id) {
        return id == null ? Optional.empty() : mongoUtils.getById(id);
    }

    public void setEventDefinitionId(String id, String eventDefinitionId) {
        // Sets only event_definition_id and leaves the rest of the rule as stored.
        collection.updateOne(idEq(id), Updates.set("event_definition_id", eventDefinitionId));
    }

    public List<SigmaRuleDto> getWithStream(String streamId) {
        // Equality on the streams array matches rules whose set contains the id.
        return collection.find(Filters.eq("streams", streamId)).into(new ArrayList<>());
    }

    public void removeStreamFromAll(String streamId) {
        // pull removes the id from the streams of every rule holding it, in one update.
        collection.updateMany(Filters.eq("streams", streamId), Updates.pull("streams", streamId));
    }

    public Stream<SigmaRuleDto> getByEventDefinitionId(String eventDefinitionId) {
        return stream(collection.find(Filters.eq("event_definition_id", eventDefinitionId)));
    }

    /** The rule with this Sigma id, else the detection rule with this name. */
    public Optional<SigmaRuleDto> getByRuleIdOrName(String identifier) {
        // first yields null when nothing matches, hence ofNullable. The name lookup runs only when
        // no rule has this Sigma id, and it is limited to detection rules.
        return Optional.ofNullable(collection.find(Filters.eq(FIELD_RULE_ID, identifier)).first())
                .or(() -> Optional.ofNullable(collection.find(Filters.and(
                        Filters.eq("parsed_rule.type", SigmaDetectionRule.TYPE),
                        Filters.eq("parsed_rule.name", identifier))).first()));
    }

    public PaginatedList<SigmaRuleDto> allFiltered(String query, DateTimeZone timeZone, int page, int perPage, Bson sort,
                                                   Predicate<SigmaRuleDto> filter) {
        final MongoPaginationHelper<SigmaRuleDto> helper = paginationHelper
                .filter(searchQueryParser.parse(query).toBson())
                .grandTotalFilter(new Document())
                .sort(sort)
                .perPage(perPage);
        // Without a predicate, the query alone selects the page.
        return filter == null ? helper.page(page) : helper.page(page, filter);
    }

    public Stream<SigmaRuleDto> streamAll() {
        return stream(collection.find());
    }

    public Stream<SigmaRuleDto> streamByIds(Set<String> ids) {
        return stream(collection.find(stringIdsIn(ids)));
    }

    public void delete(String id) {
        mongoUtils.deleteById(id);
    }

    /** The distinct levels, statuses and enabled states among the stored rules, for the fields asked for. */
    public SigmaRuleFilterOptions distinctFieldValues(List<String> fields) {
        // Fields not asked for give an empty list or set; level and status strings go through
        // fromString.
        final List<Level> levels = fields.contains("level")
                ? distinct("parsed_rule.level").stream().map(Level::fromString).toList() : List.of();
        final List<Status> statuses = fields.contains("status")
                ? distinct("parsed_rule.status").stream().map(Status::fromString).toList() : List.of();
        final Set<Boolean> enabled = fields.contains("enabled")
                ? collection.distinct("enabled", Boolean.class).into(new HashSet<>()) : Set.of();
        return new SigmaRuleFilterOptions(levels, statuses, enabled);
    }

    private List<String> distinct(String field) {
        // Nulls are dropped before fromString sees the values, since distinct can return null for
        // rules where the field is null.
        return collection.distinct(field, String.class).into(new ArrayList<>()).stream().filter(v -> v != null).toList();
    }
}
