/*
 * Tells the host which plug-in modules to load, in two ways: a fixed list of module classes, named
 * by class so this code gives them no arguments, and module instances built here from the host's
 * configuration and feature flags. The data-lake module appears only in the second list, as it
 * needs those arguments. Both methods return List.of results, which are immutable.
 */
package org.zennoren.plugins;

import java.util.Collection;
import java.util.List;

import org.graylog2.plugin.Plugin;
import org.graylog2.Configuration;
import org.graylog2.featureflag.FeatureFlags;
import org.graylog2.plugin.PluginModule;
import org.zennoren.plugins.archive.ArchiveModule;
import org.zennoren.plugins.datawarehouse.DataLakeModule;
import org.zennoren.plugins.datatiering.EnterpriseModuleDataTiering;
import org.zennoren.plugins.forwarder.ForwarderModule;
import org.zennoren.plugins.illuminate.IlluminateModule;
import org.zennoren.plugins.illuminate.illuminatehub.IlluminateHubModule;
import org.zennoren.plugins.indexset.EnterpriseIndexSetModule;
import org.zennoren.plugins.license.LicensePluginModule;
import org.zennoren.plugins.report.ReportModule;
import org.zennoren.plugins.searchfilters.SearchFiltersModule;
import org.zennoren.plugins.security.authservice.AuthServiceModule;
import org.zennoren.plugins.securityapp.SecurityAppModule;
import org.zennoren.plugins.securityapp.anomaly.AnomalyModule;
import org.zennoren.plugins.securityapp.asset.AssetModule;
import org.zennoren.plugins.securityapp.investigations.InvestigationsModule;
import org.zennoren.plugins.securityapp.sigma.SigmaModule;

/**
 * The plug-in entry that the host finds: it lists every module of the plug-ins.
 */
public class ZennorenPlugin implements Plugin {
    @Override
    public Collection<Class<? extends PluginModule>> modules() {
        // Fifteen classes, in this order; List.of rejects a null element, so each class named must
        // exist on the classpath and be non-null.
        return List.of(LicensePluginModule.class, ForwarderModule.class, SearchFiltersModule.class,
                EnterpriseModuleDataTiering.class, EnterpriseIndexSetModule.class, AssetModule.class,
                InvestigationsModule.class, SecurityAppModule.class, AuthServiceModule.class,
                AnomalyModule.class, SigmaModule.class, IlluminateModule.class, IlluminateHubModule.class,
                ReportModule.class, ArchiveModule.class);
    }

    /** The modules made from the host's configuration and feature flags. */
    @Override
    public Collection<PluginModule> modules(Configuration configuration, FeatureFlags featureFlags) {
        // A new module object is made on each call, holding the configuration and flags given to
        // that call; the literal true is passed as the third argument every time.
        return List.of(new DataLakeModule(configuration, featureFlags, true));
    }
}
