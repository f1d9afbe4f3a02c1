/*
 * Deletes a detector configuration that users may not delete themselves: the matching cluster
 * detector is stopped, then deleted, and the stored configuration is removed last.
 */
package org.zennoren.plugins.securityapp.anomaly;

import jakarta.inject.Inject;

import org.zennoren.plugins.securityapp.anomaly.config.DetectorConfig;
import org.zennoren.plugins.securityapp.anomaly.config.DetectorConfigService;

/**
 * Removes detectors whose configuration users may not delete: the cluster's detector, stopped first, and then the
 * configuration itself.
 */
public class OpenSearchAnomalyDetectorService {
    private final OpenSearchClient openSearchClient;
    private final DetectorConfigService configService;

    @Inject
    public OpenSearchAnomalyDetectorService(OpenSearchClient openSearchClient, DetectorConfigService configService) {
        this.openSearchClient = openSearchClient;
        this.configService = configService;
    }

    public void deleteImmutableDetector(DetectorConfig config) {
        // Without a cluster id only the stored configuration is removed; if stopping or deleting
        // throws, forceDelete is not reached and the configuration stays.
        if (config.openSearchId() != null) {
            openSearchClient.stopDetector(config.openSearchId());
            openSearchClient.deleteDetectorById(config.openSearchId());
        }
        configService.forceDelete(config.id());
    }
}
