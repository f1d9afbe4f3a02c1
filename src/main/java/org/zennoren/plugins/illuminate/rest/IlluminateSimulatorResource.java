package org.zennoren.plugins.illuminate.rest;

import org.graylog2.plugin.rest.PluginRestResource;

/**
 * The REST resource of the Illuminate processing simulator. Only registered in this build: it has no
 * endpoints.
 */
public class IlluminateSimulatorResource implements PluginRestResource {
}
