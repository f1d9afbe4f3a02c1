package org.zennoren.plugins.securityapp.investigations;

import org.graylog2.plugin.PluginModule;
import org.zennoren.plugins.securityapp.investigations.rest.InvestigationResource;

/**
 * Registers the investigations' REST resource.
 */
public class InvestigationsModule extends PluginModule {
    @Override
    protected void configure() {
        addRestResource(InvestigationResource.class);
    }
}
