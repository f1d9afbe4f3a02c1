// Host stand-in: the plug-in entry point that the host finds through ServiceLoader.
package org.graylog2.plugin;

import java.util.Collection;
import java.util.List;

import org.graylog2.Configuration;
import org.graylog2.featureflag.FeatureFlags;

public interface Plugin {
    /** The module classes; the host creates each one through its bootstrap injector. */
    Collection<Class<? extends PluginModule>> modules();

    /** Modules that the entry creates itself from the host's configuration and feature flags (the bootstrap injector's). */
    default Collection<PluginModule> modules(Configuration configuration, FeatureFlags featureFlags) {
        return List.of();
    }
}
