/*
 * Declares the lookup cache type named by NAME, which the host builds through the assisted-inject
 * Factory from an id, a name and a configuration. It adds no behaviour to the base cache, and its
 * Config carries only the type string.
 */
package org.zennoren.plugins.illuminate.lookup.caches;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.inject.assistedinject.Assisted;

import jakarta.inject.Inject;

import org.graylog2.plugin.lookup.LookupCache;
import org.graylog2.plugin.lookup.LookupCacheConfiguration;

/**
 * The "illuminate_cache" cache of the lookup tables that processing packs install.
 */
public class IlluminateLookupCache extends LookupCache {
    public static final String NAME = "illuminate_cache";

    @Inject
    public IlluminateLookupCache(@Assisted("id") String id,
                                 @Assisted("name") String name,
                                 @Assisted LookupCacheConfiguration config) {
        super(id, name, config);
    }

    public interface Factory extends LookupCache.Factory {
    }

    /**
     * The type string is the only setting stored, so no size or expiry values are read from the
     * configuration.
     */
    public record Config(@JsonProperty("type") String type) implements LookupCacheConfiguration {
    }
}
