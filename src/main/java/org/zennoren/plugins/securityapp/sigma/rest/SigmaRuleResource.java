package org.zennoren.plugins.securityapp.sigma.rest;

import jakarta.ws.rs.Path;

import org.graylog2.plugin.rest.PluginRestResource;
import org.graylog2.shared.rest.resources.RestResource;

/**
 * The Sigma rules' REST resource, registered by the Sigma module; this build has no endpoint for it.
 */
@Path("/plugins/org.zennoren.plugins.securityapp/sigma/rules")
public class SigmaRuleResource extends RestResource implements PluginRestResource {
}
