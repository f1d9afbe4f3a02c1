// Host stand-in: the scope of entities that users made, which they may change and delete.
package org.graylog2.database.entities;

public class DefaultEntityScope extends EntityScope {
    public static final String NAME = "DEFAULT";

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public boolean isMutable() {
        return true;
    }
}
