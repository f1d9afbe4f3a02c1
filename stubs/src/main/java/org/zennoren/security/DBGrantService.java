// Host stand-in: the grants in the "grants" collection.
package org.zennoren.security;

import com.mongodb.client.model.Filters;

import jakarta.inject.Inject;

import org.graylog2.database.MongoCollection;
import org.graylog2.database.MongoCollections;
import org.graylog2.database.utils.MongoUtils;
import org.zennoren.grn.GRN;

public class DBGrantService {
    public static final String COLLECTION_NAME = "grants";

    private final MongoCollection<GrantDTO> grants;

    @Inject
    public DBGrantService(MongoCollections mongoCollections) {
        this.grants = mongoCollections.collection(COLLECTION_NAME, GrantDTO.class);
    }

    public GrantDTO ensure(GRN grantee, Capability capability, String target, String creatorUsername) {
        return ensure(grantee.toString(), capability.value(), target, creatorUsername);
    }

    /** Returns the grant of the capability on the target to the grantee, storing it first if there is none. */
    public GrantDTO ensure(String grantee, String capability, String target, String creatorUsername) {
        final GrantDTO existing = grants.find(Filters.and(Filters.eq("grantee", grantee),
                Filters.eq("capability", capability), Filters.eq("target", target))).first();
        if (existing != null) {
            return existing;
        }
        final GrantDTO grant = new GrantDTO(null, grantee, capability, target, creatorUsername);
        final String id = MongoUtils.insertedIdAsString(grants.insertOne(grant));
        return new GrantDTO(id, grantee, capability, target, creatorUsername);
    }
}
