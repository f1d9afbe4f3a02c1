package org.zennoren.plugins.archive.config;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import org.graylog2.plugin.cluster.ClusterConfigService;

/**
 * The archive settings stored in the host's cluster config, or the defaults while none are
 * stored. Each call reads them anew.
 */
public class ArchiveConfigProvider implements Provider<ArchiveConfig> {
    private final ClusterConfigService clusterConfigService;

    @Inject
    public ArchiveConfigProvider(ClusterConfigService clusterConfigService) {
        this.clusterConfigService = clusterConfigService;
    }

    @Override
    public ArchiveConfig get() {
        return clusterConfigService.getOrDefault(ArchiveConfig.class, ArchiveConfig.createDefault());
    }
}
