package org.zennoren.plugins.securityapp.threatcampaign.rest;

import jakarta.ws.rs.Path;

import org.graylog2.plugin.rest.PluginRestResource;
import org.graylog2.shared.rest.resources.RestResource;

/**
 * The threat chains' REST resource; registered by the security app module, with no endpoint in this build.
 */
@Path("/plugins/org.zennoren.plugins.securityapp/threat_chains")
public class ThreatChainResource extends RestResource implements PluginRestResource {
}
