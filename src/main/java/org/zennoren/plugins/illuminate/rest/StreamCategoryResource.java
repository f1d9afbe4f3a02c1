package org.zennoren.plugins.illuminate.rest;

import org.graylog2.plugin.rest.PluginRestResource;

/**
 * The REST resource of Illuminate stream categories, registered when stream category management is on.
 * Only registered in this build: it has no endpoints.
 */
public class StreamCategoryResource implements PluginRestResource {
}
