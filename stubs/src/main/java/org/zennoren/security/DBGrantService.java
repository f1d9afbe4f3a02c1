// Host stand-in: the grants in the "grants" collection.
package org.zennoren.security;

import com.mongodb.client.model.Filters;

import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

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

    /** The grants on the target to the grantee. */
    public List<GrantDTO> getForTargetAndGrantee(GRN target, GRN grantee) {
        return grants.find(Filters.and(Filters.eq("target", target.toString()), Filters.eq("grantee", grantee.toString()))).into(new ArrayList<>());
    }

    /** The owners ("own" grantees) of each target that has any; targets without an owner are left out. */
    public Map<GRN, Set<GRN>> getOwnersForTargets(Collection<GRN> targets) {
        final Map<String, GRN> byName = new HashMap<>();
        targets.forEach(target -> byName.put(target.toString(), target));
        final Map<GRN, Set<GRN>> owners = new HashMap<>();
        grants.find(Filters.and(Filters.in("target", byName.keySet()), Filters.eq("capability", Capability.OWN.value())))
                .forEach(grant -> owners.computeIfAbsent(byName.get(grant.target()), target -> new HashSet<>()).add(parse(grant.grantee())));
        return owners;
    }

    /** A GRN from its text "grn::::<type>:<entity>". */
    private static GRN parse(String grn) {
        final String[] parts = grn.split(":", 6);
        return new GRN(parts[4], parts[5]);
    }
}
