package org.zennoren.plugins.securityapp.asset.sources.rest;

import jakarta.ws.rs.Path;

import org.graylog2.plugin.rest.PluginRestResource;
import org.graylog2.shared.rest.resources.RestResource;

/**
 * The asset sources' REST resource, registered by the asset module; this build has no endpoint for it.
 */
@Path("/plugins/org.zennoren.plugins.securityapp/assets/sources")
public class AssetSourceBackendResource extends RestResource implements PluginRestResource {
}
