// Host stand-in: a lookup data adapter, made by the factory bound under its type name.
package org.graylog2.plugin.lookup;

import com.google.inject.assistedinject.Assisted;

import org.graylog2.lookup.dto.DataAdapterDto;

public abstract class LookupDataAdapter {
    private final String id;
    private final String name;
    private final LookupDataAdapterConfiguration config;

    protected LookupDataAdapter(String id, String name, LookupDataAdapterConfiguration config) {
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

    public LookupDataAdapterConfiguration getConfig() {
        return config;
    }

    /** Makes the adapter of a stored data adapter. */
    public interface Factory2 {
        LookupDataAdapter create(@Assisted("dto") DataAdapterDto dto);
    }
}
