package org.zennoren.plugins.security.teams;

import jakarta.inject.Inject;

import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import org.graylog2.database.MongoCollection;
import org.graylog2.database.MongoCollections;
import org.graylog2.database.utils.MongoUtils;

/**
 * The stored teams.
 */
public class TeamsService {
    public static final String COLLECTION_NAME = "teams";

    private final MongoCollection<TeamDTO> collection;
    private final MongoUtils<TeamDTO> mongoUtils;

    @Inject
    public TeamsService(MongoCollections mongoCollections) {
        this.collection = mongoCollections.collection(COLLECTION_NAME, TeamDTO.class);
        this.mongoUtils = mongoCollections.utils(collection);
    }

    public Optional<TeamDTO> get(String id) {
        return mongoUtils.getById(id);
    }

    public Stream<TeamDTO> streamAll() {
        return MongoUtils.stream(collection.find());
    }
}
