/*
 * Reads and writes teams in the "teams" MongoDB collection. Synced teams are looked up through one
 * filter, type SYNCED plus auth_service_id, with the group's uid in auth_service_uid narrowing it
 * further. Membership lives in each team's users array and is changed by update operators in
 * place, so those calls do not rewrite the whole team.
 */
package org.zennoren.plugins.security.teams;

import com.google.common.collect.ImmutableSet;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Updates;
import com.mongodb.client.result.InsertOneResult;

import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import org.bson.conversions.Bson;
import org.graylog2.database.MongoCollection;
import org.graylog2.database.MongoCollections;
import org.graylog2.database.utils.MongoUtils;

/**
 * The stored teams; synced teams are found by their authentication service and group.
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

    public TeamDTO save(TeamDTO team) {
        // A team with an id replaces the stored document of that id; without one it is inserted
        // and a copy carrying the generated id is returned, while the passed record keeps its null
        // id.
        if (team.id() != null) {
            collection.replaceOne(MongoUtils.idEq(team.id()), team);
            return team;
        }
        final InsertOneResult result = collection.insertOne(team);
        return team.toBuilder().id(MongoUtils.insertedIdAsString(result)).build();
    }

    private static Bson synced(String authServiceId) {
        // The type is matched as the enum's name, "SYNCED".
        return Filters.and(Filters.eq("type", TeamDTO.Type.SYNCED.name()), Filters.eq("auth_service_id", authServiceId));
    }

    public Optional<TeamDTO> findSyncedTeam(String authServiceId, String groupId) {
        // If several teams match, the first one found is returned.
        return Optional.ofNullable(collection.find(Filters.and(synced(authServiceId), Filters.eq("auth_service_uid", groupId))).first());
    }

    public ImmutableSet<String> findSyncedAuthServiceUids(String authServiceId) {
        // Teams with no uid contribute nothing, and equal uids collapse into one entry.
        return collection.find(synced(authServiceId)).into(new ArrayList<>()).stream()
                .flatMap(team -> team.authServiceUid().stream()).collect(ImmutableSet.toImmutableSet());
    }

    public List<TeamDTO> findSyncedTeamsByAuthServiceUid(String authServiceId, Set<String> groupIds) {
        return collection.find(Filters.and(synced(authServiceId), Filters.in("auth_service_uid", groupIds))).into(new ArrayList<>());
    }

    public void deleteSyncedTeamsByAuthServiceUid(String authServiceId, Set<String> groupIds) {
        collection.deleteMany(Filters.and(synced(authServiceId), Filters.in("auth_service_uid", groupIds)));
    }

    public void updateTeamNameAndDescription(TeamDTO team, String name, String description) {
        collection.updateOne(MongoUtils.idEq(team.id()), Updates.combine(Updates.set("name", name), Updates.set("description", description)));
    }

    public List<TeamDTO> getForUser(String userId) {
        // Matching a single value against the users array finds teams where any element equals
        // userId.
        return collection.find(Filters.eq("users", userId)).into(new ArrayList<>());
    }

    public boolean isMember(String teamId, String userId) {
        return collection.find(Filters.and(MongoUtils.idEq(teamId), Filters.eq("users", userId))).first() != null;
    }

    public TeamDTO addMember(TeamDTO team, String userId) {
        // addToSet leaves the array unchanged when the user is already a member; the team is then
        // read back, and a team deleted in the meantime makes orElseThrow throw
        // NoSuchElementException.
        collection.updateOne(MongoUtils.idEq(team.id()), Updates.addToSet("users", userId));
        return get(team.id()).orElseThrow();
    }

    public void removeMember(TeamDTO team, String userId) {
        // pull removes every occurrence of userId from the array.
        collection.updateOne(MongoUtils.idEq(team.id()), Updates.pull("users", userId));
    }
}
