// Host stand-in: tells the host's sharing which other entities share the grants of an entity.
package org.zennoren.security.shares;

import java.util.Set;

import org.zennoren.grn.GRN;

public interface SyncedEntitiesResolver {
    Set<GRN> syncedEntities(GRN entity);
}
