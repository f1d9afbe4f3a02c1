// Host stand-in: a plug-in's settings bean, filled by JadConfig from the settings file.
package org.graylog2.plugin;

public interface PluginConfigBean {
}
