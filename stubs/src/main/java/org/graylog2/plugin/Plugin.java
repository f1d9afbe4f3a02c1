// Host stand-in: the plug-in entry point that the host finds through ServiceLoader.
package org.graylog2.plugin;

import java.util.Collection;

public interface Plugin {
    /** The module classes; the host creates each one through its bootstrap injector. */
    Collection<Class<? extends PluginModule>> modules();
}
