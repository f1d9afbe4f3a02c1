/*
 * Stores forwarders in MongoDB and serves create, update, lookup, paged search and delete for the
 * REST layer. The constructor creates a unique node_id index, and create checks for an existing
 * node id first, so a duplicate becomes a BadRequestException. Online status is worked out at read
 * time by comparing last_seen_at with now minus CONNECTED_TIMEOUT. Update copies last_seen_at
 * unchanged.
 */
package org.zennoren.plugins.forwarder.rest.service;

import com.mongodb.client.model.Filters;
import com.mongodb.client.model.IndexOptions;
import com.mongodb.client.model.Indexes;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;
import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.NotFoundException;

import java.time.Duration;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import org.bson.Document;
import org.bson.conversions.Bson;
import org.graylog2.database.MongoCollection;
import org.graylog2.database.MongoCollections;
import org.graylog2.database.pagination.MongoPaginationHelper;
import org.graylog2.database.utils.MongoUtils;
import org.graylog2.rest.models.PaginatedResponse;
import org.graylog2.rest.models.SortOrder;
import org.zennoren.plugins.forwarder.ForwarderConfiguration;
import org.zennoren.plugins.forwarder.db.model.ForwarderConfigurationDto;
import org.zennoren.plugins.forwarder.db.model.ForwarderDto;
import org.zennoren.plugins.forwarder.rest.requests.CreateForwarderRequest;
import org.zennoren.plugins.forwarder.rest.requests.UpdateForwarderRequest;
import org.zennoren.plugins.forwarder.rest.responses.ForwarderResponse;

/**
 * Keeps forwarders in the forwarders collection, one per node id. A forwarder counts as
 * connected while it was last seen within CONNECTED_TIMEOUT; registering counts as being seen.
 */
@Singleton
public class ForwarderService {
    public static final String COLLECTION_NAME = "forwarders";
    public static final Duration CONNECTED_TIMEOUT = Duration.ofMinutes(2);

    private final MongoCollection<ForwarderDto> collection;
    private final MongoUtils<ForwarderDto> mongoUtils;
    private final MongoPaginationHelper<ForwarderDto> pagination;
    private final ForwarderConfiguration configuration;

    @Inject
    public ForwarderService(MongoCollections mongoCollections, ForwarderConfiguration configuration) {
        this.collection = mongoCollections.collection(COLLECTION_NAME, ForwarderDto.class);
        // createIndex leaves an existing index with the same options in place, so building the
        // service again does no harm. The index also backs the node_id lookups in create and
        // getByNodeId.
        this.collection.createIndex(Indexes.ascending("node_id"), new IndexOptions().unique(true));
        this.mongoUtils = mongoCollections.utils(collection);
        this.pagination = mongoCollections.paginationHelper(collection);
        this.configuration = configuration;
    }

    public ForwarderDto create(CreateForwarderRequest request) {
        // The check and the insert are separate calls. The unique index still rejects a second
        // insert with the same node_id.
        if (collection.find(Filters.eq("node_id", request.nodeId())).first() != null) {
            throw new BadRequestException("A Forwarder already exists with node_id " + request.nodeId());
        }
        // created_at and last_seen_at get the same instant, so a new forwarder reports online for
        // its first two minutes.
        final ZonedDateTime now = ZonedDateTime.now(ZoneOffset.UTC);
        final ForwarderDto forwarder = new ForwarderDto(null, request.title(), request.description(), request.hostname(),
                request.nodeId(), request.inputProfileId(), now, now);
        // Reads the document back by the id Mongo assigned, so the result carries that id.
        // orElseThrow raises NoSuchElementException if this read finds nothing.
        return mongoUtils.getById(MongoUtils.insertedId(collection.insertOne(forwarder))).orElseThrow();
    }

    public ForwarderDto update(String forwarderId, UpdateForwarderRequest request) {
        final ForwarderDto current = get(forwarderId).forwarder();
        // Hostname, node id and both timestamps come from the stored record. The description is
        // taken from the request as it is, even when null.
        final ForwarderDto updated = new ForwarderDto(current.id(), request.title(), request.description(), current.hostname(),
                current.nodeId(), request.inputProfileId(), current.createdAt(), current.lastSeenAt());
        collection.replaceOne(MongoUtils.idEq(forwarderId), updated);
        return updated;
    }

    /** state is "any", "connected" or "disconnected". */
    public PaginatedResponse<ForwarderDto> findPaginatedWithState(String query, int page, int perPage, SortOrder order,
                                                                  String sort, Predicate<ForwarderDto> accessFilter,
                                                                  String state) {
        // Both state branches use this one cutoff. For a call at 12:00:00 UTC, forwarders seen at
        // or after 11:58:00 count as connected.
        final Bson lastSeenAfter = Filters.gte("last_seen_at", ZonedDateTime.now(ZoneOffset.UTC).minus(CONNECTED_TIMEOUT));
        final List<Bson> filters = new ArrayList<>();
        if (query != null && !query.isBlank()) {
            // Pattern.quote makes the trimmed text match literally and case-insensitively in
            // title, description or hostname. For example, 'a.b' matches only a.b and not axb.
            final String regex = Pattern.quote(query.trim());
            filters.add(Filters.or(Filters.regex("title", regex, "i"), Filters.regex("description", regex, "i"),
                    Filters.regex("hostname", regex, "i")));
        }
        switch (state) {
            case "any" -> {
            }
            case "connected" -> filters.add(lastSeenAfter);
            // not($gte) also matches documents where last_seen_at is missing or null, so a
            // forwarder that was never seen counts as disconnected.
            case "disconnected" -> filters.add(Filters.not(lastSeenAfter));
            default -> throw new BadRequestException("Unknown forwarder state: " + state);
        }
        // With no conditions, an empty Document matches every forwarder; Filters.and is built only
        // for a non-empty list. accessFilter is passed to the helper together with the page
        // number.
        return PaginatedResponse.create("forwarders", pagination
                .filter(filters.isEmpty() ? new Document() : Filters.and(filters))
                .sort(order.toBsonSort(sort))
                .perPage(perPage)
                .page(page, accessFilter));
    }

    public PaginatedResponse<ForwarderDto> findPaginated(String query, int page, int perPage, SortOrder order,
                                                         String sort, Predicate<ForwarderDto> accessFilter) {
        return findPaginatedWithState(query, page, perPage, order, sort, accessFilter, "any");
    }

    public ForwarderResponse get(String forwarderId) {
        return response(mongoUtils.getById(forwarderId), forwarderId);
    }

    public ForwarderResponse getByNodeId(String nodeId) {
        // find().first() returns null when no forwarder has this node id, and ofNullable turns
        // that into an empty Optional. Both lookups then share the 404 path in response.
        return response(Optional.ofNullable(collection.find(Filters.eq("node_id", nodeId)).first()), nodeId);
    }

    public void delete(String forwarderId) {
        if (!mongoUtils.deleteById(forwarderId)) {
            throw new NotFoundException("Could not find Forwarder " + forwarderId);
        }
    }

    public ForwarderConfigurationDto getConfiguration() {
        return ForwarderConfigurationDto.builder()
                .serverHostname(configuration.getServerHostname())
                .grpcEnableTls(configuration.getGrpcEnableTls())
                .forwarderServiceAutostart(configuration.getForwarderServiceAutostart())
                .build();
    }

    private static ForwarderResponse response(Optional<ForwarderDto> forwarder, String id) {
        final ForwarderDto found = forwarder.orElseThrow(() -> new NotFoundException("Could not find Forwarder " + id));
        // A null lastSeenAt means offline. Checked at 12:00:00, a forwarder seen at 11:59:00 is
        // online and one seen at 11:57:00 is not.
        final boolean online = found.lastSeenAt() != null
                && found.lastSeenAt().isAfter(ZonedDateTime.now(ZoneOffset.UTC).minus(CONNECTED_TIMEOUT));
        return new ForwarderResponse(found, online);
    }
}
