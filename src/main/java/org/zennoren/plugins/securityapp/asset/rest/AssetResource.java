package org.zennoren.plugins.securityapp.asset.rest;

import jakarta.ws.rs.Path;

import org.graylog2.plugin.rest.PluginRestResource;
import org.graylog2.shared.rest.resources.RestResource;

/**
 * The assets' REST resource, registered by the asset module; this build has no endpoint for it.
 */
@Path("/plugins/org.zennoren.plugins.securityapp/assets")
public class AssetResource extends RestResource implements PluginRestResource {
}
