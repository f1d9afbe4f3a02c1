// Host stand-in: the registered entity scopes, and whether an entity's scope lets users change it; an unknown scope
// does not.
package org.graylog2.database.entities;

import jakarta.inject.Inject;

import java.util.Set;

public class EntityScopeService {
    private final Set<EntityScope> scopes;

    @Inject
    public EntityScopeService(Set<EntityScope> scopes) {
        this.scopes = scopes;
    }

    public boolean isMutable(ScopedEntity entity) {
        return entity.scope() == null || DefaultEntityScope.NAME.equals(entity.scope())
                || scopes.stream().anyMatch(scope -> scope.getName().equals(entity.scope()) && scope.isMutable());
    }
}
