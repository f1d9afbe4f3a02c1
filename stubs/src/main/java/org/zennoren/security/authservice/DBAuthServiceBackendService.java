// Host stand-in: the stored authentication service backends.
package org.zennoren.security.authservice;

import com.mongodb.client.result.InsertOneResult;

import jakarta.inject.Inject;

import java.util.Optional;

import org.graylog2.database.MongoCollection;
import org.graylog2.database.MongoCollections;
import org.graylog2.database.utils.MongoUtils;

public class DBAuthServiceBackendService {
    public static final String COLLECTION_NAME = "auth_service_backends";

    private final MongoCollection<AuthServiceBackendDTO> collection;
    private final MongoUtils<AuthServiceBackendDTO> mongoUtils;

    @Inject
    public DBAuthServiceBackendService(MongoCollections mongoCollections) {
        this.collection = mongoCollections.collection(COLLECTION_NAME, AuthServiceBackendDTO.class);
        this.mongoUtils = mongoCollections.utils(collection);
    }

    public Optional<AuthServiceBackendDTO> get(String id) {
        return mongoUtils.getById(id);
    }

    public AuthServiceBackendDTO save(AuthServiceBackendDTO backend) {
        if (backend.id() != null) {
            collection.replaceOne(MongoUtils.idEq(backend.id()), backend);
            return backend;
        }
        final InsertOneResult result = collection.insertOne(backend);
        return new AuthServiceBackendDTO(MongoUtils.insertedIdAsString(result), backend.title(), backend.description(),
                backend.defaultRoles(), backend.config());
    }
}
