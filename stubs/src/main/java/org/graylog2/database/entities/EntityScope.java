// Host stand-in: the scope of an entity (who may change or delete it).
package org.graylog2.database.entities;

public abstract class EntityScope {
    public abstract String getName();

    public abstract boolean isMutable();
}
