// Host stand-in: the base class of plug-in modules whose bindings may depend on the search cluster's version.
package org.graylog2.plugin;

public abstract class VersionAwareModule extends PluginModule {
}
