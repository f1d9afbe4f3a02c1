/*
 * Stores team sync backends in the "team_sync_backends" collection, tied to their authentication
 * service by auth_service_backend_id. Lookup returns the first stored backend for a service, and
 * save either replaces by id or inserts.
 */
package org.zennoren.plugins.security.teams.sync;

import com.mongodb.client.model.Filters;
import com.mongodb.client.result.InsertOneResult;

import jakarta.inject.Inject;

import java.util.Optional;

import org.graylog2.database.MongoCollection;
import org.graylog2.database.MongoCollections;
import org.graylog2.database.utils.MongoUtils;
import org.zennoren.security.authservice.AuthServiceBackendDTO;

/**
 * The stored team sync backends, at most one an authentication service.
 */
public class DBTeamSyncBackendsService {
    public static final String COLLECTION_NAME = "team_sync_backends";

    private final MongoCollection<TeamSyncBackendDTO> collection;

    @Inject
    public DBTeamSyncBackendsService(MongoCollections mongoCollections) {
        this.collection = mongoCollections.collection(COLLECTION_NAME, TeamSyncBackendDTO.class);
    }

    public Optional<TeamSyncBackendDTO> getForAuthService(AuthServiceBackendDTO authServiceBackend) {
        // With several documents for one service, only the first found is returned.
        return Optional.ofNullable(collection.find(Filters.eq("auth_service_backend_id", authServiceBackend.id())).first());
    }

    public TeamSyncBackendDTO save(TeamSyncBackendDTO backend) {
        if (backend.id() != null) {
            collection.replaceOne(MongoUtils.idEq(backend.id()), backend);
            return backend;
        }
        final InsertOneResult result = collection.insertOne(backend);
        // After the insert a new record is built with the generated id and every other field
        // copied, since a record cannot be changed.
        return new TeamSyncBackendDTO(MongoUtils.insertedIdAsString(result), backend.authServiceBackendId(), backend.selectionType(),
                backend.selection(), backend.defaultRoles(), backend.config());
    }
}
