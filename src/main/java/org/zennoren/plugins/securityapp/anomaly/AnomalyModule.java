package org.zennoren.plugins.securityapp.anomaly;

import org.graylog2.plugin.PluginModule;
import org.zennoren.plugins.securityapp.anomaly.contentpack.AdContentPackFacade;

/**
 * Registers the anomaly detectors' content pack facade and the client of the cluster's anomaly-detection plug-in.
 */
public class AnomalyModule extends PluginModule {
    @Override
    protected void configure() {
        addEntityFacade(AdContentPackFacade.TYPE_V1, AdContentPackFacade.class);
        bind(OpenSearchClient.class).to(OpenSearchClientImpl.class);
    }
}
