package org.zennoren.plugins.datawarehouse.rest;

import org.graylog2.plugin.rest.PluginRestResource;

/**
 * The REST resource of the data lake configuration. Only registered in this build: it has no
 * endpoints.
 */
public class DataLakeConfigResource implements PluginRestResource {
}
