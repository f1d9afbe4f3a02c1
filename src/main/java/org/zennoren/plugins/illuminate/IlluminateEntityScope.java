package org.zennoren.plugins.illuminate;

import org.graylog2.database.entities.EntityScope;

/**
 * The scope of the entities Illuminate bundles install, which users may not change.
 */
public class IlluminateEntityScope extends EntityScope {
    public static final String NAME = "illuminate";

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public boolean isMutable() {
        return false;
    }
}
