package org.zennoren.plugins.illuminate.illuminatehub;

import org.graylog2.plugin.PluginModule;

/**
 * Registers the hub resource and binds the hub client, which nothing else in the plug-ins registers.
 */
public class IlluminateHubModule extends PluginModule {
    @Override
    protected void configure() {
        bind(IlluminateHubClient.class).to(IlluminateHubClientImpl.class);
        addRestResource(IlluminateHubResource.class);
    }
}
