// Host stand-in: writes and deletes scoped entities, refusing to change or delete one whose scope is immutable unless
// forced.
package org.graylog2.database.utils;

import java.util.Optional;

import org.graylog2.database.MongoCollection;
import org.graylog2.database.entities.EntityScopeService;
import org.graylog2.database.entities.ScopedEntity;

public class ScopedEntityMongoUtils<T extends ScopedEntity> {
    private final MongoCollection<T> collection;
    private final MongoUtils<T> mongoUtils;
    private final EntityScopeService entityScopeService;

    public ScopedEntityMongoUtils(MongoCollection<T> collection, EntityScopeService entityScopeService) {
        this.collection = collection;
        this.mongoUtils = new MongoUtils<>(collection);
        this.entityScopeService = entityScopeService;
    }

    public String create(T entity) {
        return MongoUtils.insertedIdAsString(collection.insertOne(entity));
    }

    public boolean isMutable(T entity) {
        return entityScopeService.isMutable(entity);
    }

    public void ensureMutability(T entity) {
        if (!isMutable(entity)) {
            throw new IllegalArgumentException("Immutable entity cannot be modified");
        }
    }

    public boolean deleteById(String id) {
        final Optional<T> entity = mongoUtils.getById(id);
        entity.ifPresent(this::ensureMutability);
        return entity.isPresent() && mongoUtils.deleteById(id);
    }

    public boolean forceDelete(String id) {
        return mongoUtils.deleteById(id);
    }
}
