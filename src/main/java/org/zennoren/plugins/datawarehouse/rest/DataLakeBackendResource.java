package org.zennoren.plugins.datawarehouse.rest;

import org.graylog2.plugin.rest.PluginRestResource;

/**
 * The REST resource of the data lake backends. Only registered in this build: it has no endpoints,
 * and backends are managed through the backend service.
 */
public class DataLakeBackendResource implements PluginRestResource {
}
