// Host stand-in: marker of a plug-in's REST resource, served under /api/.
package org.graylog2.plugin.rest;

public interface PluginRestResource {
}
