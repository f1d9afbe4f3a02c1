package org.zennoren.plugins.securityapp.sigma.rest;

import jakarta.ws.rs.Path;

import org.graylog2.plugin.rest.PluginRestResource;
import org.graylog2.shared.rest.resources.RestResource;

/**
 * The Sigma git repositories' REST resource, registered by the Sigma module; this build has no endpoint for it.
 */
@Path("/plugins/org.zennoren.plugins.securityapp/sigma/repositories")
public class GitRepositoryResource extends RestResource implements PluginRestResource {
}
