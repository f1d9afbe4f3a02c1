// Host stand-in: records who owns an entity as an "own" grant, and hands out the grants on an entity.
package org.zennoren.security.entities;

import com.mongodb.client.model.Filters;

import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.List;

import org.graylog2.database.MongoCollection;
import org.graylog2.database.MongoCollections;
import org.graylog2.plugin.database.users.User;
import org.zennoren.grn.GRNType;
import org.zennoren.grn.GRNTypes;
import org.zennoren.security.DBGrantService;
import org.zennoren.security.GrantDTO;

public class EntityOwnershipService {
    private final MongoCollection<GrantDTO> grants;

    @Inject
    public EntityOwnershipService(MongoCollections mongoCollections) {
        this.grants = mongoCollections.collection(DBGrantService.COLLECTION_NAME, GrantDTO.class);
    }

    public void registerNewEntity(String id, User user, GRNType type) {
        grants.insertOne(new GrantDTO(null, GRNTypes.USER.toGRN(user.getId()), "own", type.toGRN(id)));
    }

    public void unregisterEntity(String id, GRNType type) {
        grants.deleteMany(Filters.eq("target", type.toGRN(id)));
    }

    public List<GrantDTO> getGrantsForTarget(GRNType type, String id) {
        return grants.find(Filters.eq("target", type.toGRN(id))).into(new ArrayList<>());
    }
}
