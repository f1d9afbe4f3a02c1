package org.zennoren.plugins.datatiering.binding;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Map;

import org.graylog2.storage.SearchVersion;
import org.zennoren.plugins.datatiering.SnapshotsAdapter;

/**
 * Gives the snapshots adapter registered for the search cluster version; with none registered,
 * as in this build, there is none to give.
 */
public class SnapshotsAdapterProvider implements Provider<SnapshotsAdapter> {
    private final Map<SearchVersion, SnapshotsAdapter> adapters;

    @Inject
    public SnapshotsAdapterProvider(Map<SearchVersion, SnapshotsAdapter> adapters) {
        this.adapters = adapters;
    }

    @Override
    public SnapshotsAdapter get() {
        return adapters.values().stream().findFirst().orElse(null);
    }
}
