// Host stand-in: the stored index set settings, the "index_sets" collection.
package org.graylog2.indexer.indexset;

import com.mongodb.client.model.ReplaceOptions;

import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.bson.conversions.Bson;
import org.bson.types.ObjectId;
import org.graylog2.database.MongoCollection;
import org.graylog2.database.MongoCollections;
import org.graylog2.database.utils.MongoUtils;

public class IndexSetService {
    public static final String COLLECTION_NAME = "index_sets";

    private final MongoCollection<IndexSetConfig> collection;

    @Inject
    public IndexSetService(MongoCollections mongoCollections) {
        this.collection = mongoCollections.collection(COLLECTION_NAME, IndexSetConfig.class);
    }

    public Optional<IndexSetConfig> findOne(Bson query) {
        return Optional.ofNullable(collection.find(query).first());
    }

    public List<IndexSetConfig> findAll() {
        return collection.find().into(new ArrayList<>());
    }

    /** Stores a config without id under a new id; replaces the one with the config's id. */
    public IndexSetConfig save(IndexSetConfig config) {
        // No index set created event is posted on the cluster event bus, unlike the host's
        // service, which posts one on save.
        final IndexSetConfig withId = config.id() == null ? config.toBuilder().id(new ObjectId().toHexString()).build() : config;
        collection.replaceOne(MongoUtils.idEq(withId.id()), withId, new ReplaceOptions().upsert(true));
        return withId;
    }
}
