// Host stand-in: applies a share request to an entity's grants in the "grants" collection: the owners' grants stay,
// and the other grants become those of the request.
package org.zennoren.security.shares;

import com.mongodb.client.model.Filters;

import jakarta.inject.Inject;

import org.graylog2.database.MongoCollection;
import org.graylog2.database.MongoCollections;
import org.graylog2.plugin.database.users.User;
import org.zennoren.grn.GRNType;
import org.zennoren.security.DBGrantService;
import org.zennoren.security.GrantDTO;

public class EntitySharesService {
    private static final String OWN = "own";

    private final MongoCollection<GrantDTO> grants;
    private final DBGrantService grantService;

    @Inject
    public EntitySharesService(MongoCollections mongoCollections, DBGrantService grantService) {
        this.grants = mongoCollections.collection(DBGrantService.COLLECTION_NAME, GrantDTO.class);
        this.grantService = grantService;
    }

    /** A request without a grantee map leaves the grants as they are. */
    public void updateEntityShares(GRNType type, String entityId, EntityShareRequest request, User user) {
        if (request.selectedGranteeCapabilities() == null) {
            return;
        }
        final String target = type.toGRN(entityId);
        grants.deleteMany(Filters.and(Filters.eq("target", target), Filters.ne("capability", OWN)));
        request.selectedGranteeCapabilities().forEach((grantee, capability) -> grantService.ensure(grantee, capability, target, null));
    }
}
