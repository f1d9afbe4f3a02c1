/*
 * Contributes enterprise implementations to two Guice set bindings: one template requirement for
 * index sets and two factories for open index set filters. Each newSetBinder call for
 * OpenIndexSetFilterFactory adds to the same set rather than replacing it, so code injecting that
 * set receives both factories together with any bound by other modules.
 */
package org.zennoren.plugins.indexset;

import com.google.inject.multibindings.Multibinder;

import org.zennoren.plugins.indexset.filter.IlluminateIndexSetFilterFactory;
import org.zennoren.plugins.indexset.filter.InvestigationsIndexSetFilterFactory;
import org.zennoren.plugins.indexset.template.EnterpriseLicenseRequirement;
import org.graylog2.indexer.indexset.template.requirement.IndexSetTemplateRequirement;
import org.graylog2.plugin.PluginModule;
import org.graylog2.rest.resources.system.indexer.OpenIndexSetFilterFactory;

public class EnterpriseIndexSetModule extends PluginModule {
    @Override
    protected void configure() {
        Multibinder.newSetBinder(binder(), IndexSetTemplateRequirement.class)
                .addBinding()
                .to(EnterpriseLicenseRequirement.class);
        Multibinder.newSetBinder(binder(), OpenIndexSetFilterFactory.class)
                .addBinding()
                .to(IlluminateIndexSetFilterFactory.class);
        Multibinder.newSetBinder(binder(), OpenIndexSetFilterFactory.class)
               .addBinding()
               .to(InvestigationsIndexSetFilterFactory.class);
    }
}
