// Host stand-in: the scheduler's job definitions, kept in MongoDB.
package org.zennoren.scheduler;

import com.mongodb.MongoException;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.Objects;
import java.util.Optional;

import org.graylog2.database.MongoCollection;
import org.graylog2.database.MongoCollections;
import org.graylog2.database.utils.MongoUtils;

@Singleton
public class DBJobDefinitionService {
    public static final String COLLECTION_NAME = "scheduler_job_definitions";

    private final MongoCollection<JobDefinitionDto> collection;
    private final MongoUtils<JobDefinitionDto> mongoUtils;

    @Inject
    public DBJobDefinitionService(MongoCollections mongoCollections) {
        this.collection = mongoCollections.collection(COLLECTION_NAME, JobDefinitionDto.class);
        this.mongoUtils = mongoCollections.utils(collection);
    }

    public Optional<JobDefinitionDto> get(String id) {
        return mongoUtils.getById(id);
    }

    /** The stored definition with the given definition's id, stored first if there is none. */
    public JobDefinitionDto findOrCreate(JobDefinitionDto definition) {
        final String id = Objects.requireNonNull(definition.id(), "Job definition ID cannot be null");
        return get(id).orElseGet(() -> {
            try {
                collection.insertOne(definition);
                return definition;
            } catch (MongoException e) {
                if (!MongoUtils.isDuplicateKeyError(e)) {
                    throw e;
                }
                // Stored by another caller meanwhile.
                return get(id).orElseThrow(() -> e);
            }
        });
    }
}
