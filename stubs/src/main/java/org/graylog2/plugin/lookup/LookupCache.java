// Host stand-in: a lookup cache, made by the factory bound under its type name.
package org.graylog2.plugin.lookup;

import com.google.inject.assistedinject.Assisted;

public abstract class LookupCache {
    private final String id;
    private final String name;
    private final LookupCacheConfiguration config;

    protected LookupCache(String id, String name, LookupCacheConfiguration config) {
        this.id = id;
        this.name = name;
        this.config = config;
    }

    public String id() {
        return id;
    }

    public String name() {
        return name;
    }

    public LookupCacheConfiguration getConfig() {
        return config;
    }

    /** Makes the cache of a stored lookup cache. */
    public interface Factory {
        LookupCache create(@Assisted("id") String id, @Assisted("name") String name, LookupCacheConfiguration configuration);
    }
}
