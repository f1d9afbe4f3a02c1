// Host stand-in: an entity with a scope ("_scope") that says whether users may change or delete it; builders start
// with the default scope.
package org.graylog2.database.entities;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nullable;

public abstract class ScopedEntity {
    @Nullable
    public abstract String id();

    @JsonProperty("_scope")
    public abstract String scope();

    public abstract static class AbstractBuilder<SELF extends AbstractBuilder<SELF>> {
        protected AbstractBuilder() {
            scope(DefaultEntityScope.NAME);
        }

        public abstract SELF id(String id);

        @JsonProperty("_scope")
        public abstract SELF scope(String scope);
    }
}
