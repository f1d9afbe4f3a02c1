package org.zennoren.plugins.illuminate.rest;

import org.graylog2.plugin.rest.PluginRestResource;

/**
 * The REST resource for restarting Illuminate processing. Only registered in this build: it has no
 * endpoints; processing restarts through POST /bundles/processing_restart.
 */
public class IlluminateRestartResource implements PluginRestResource {
}
