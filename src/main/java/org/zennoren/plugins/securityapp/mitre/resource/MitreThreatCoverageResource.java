package org.zennoren.plugins.securityapp.mitre.resource;

import jakarta.ws.rs.Path;

import org.graylog2.plugin.rest.PluginRestResource;
import org.graylog2.shared.rest.resources.RestResource;

/**
 * The Mitre ATT&CK threat coverage REST resource, while the threat_coverage flag is on; registered by the security app module, with no endpoint in this build.
 */
@Path("/plugins/org.zennoren.plugins.securityapp/mitre/coverage")
public class MitreThreatCoverageResource extends RestResource implements PluginRestResource {
}
