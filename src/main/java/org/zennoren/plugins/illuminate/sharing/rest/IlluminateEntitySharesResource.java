package org.zennoren.plugins.illuminate.sharing.rest;

import org.graylog2.plugin.rest.PluginRestResource;

/**
 * The REST resource for sharing Illuminate entities. Only registered in this build: it has no endpoints.
 */
public class IlluminateEntitySharesResource implements PluginRestResource {
}
