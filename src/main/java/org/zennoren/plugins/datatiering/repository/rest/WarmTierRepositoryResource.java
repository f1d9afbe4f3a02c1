package org.zennoren.plugins.datatiering.repository.rest;

import jakarta.ws.rs.Path;

import org.graylog2.plugin.rest.PluginRestResource;
import org.graylog2.shared.rest.resources.RestResource;

/**
 * The warm tier repositories' REST resource, registered only while data tiering is on; this
 * build has no endpoint for it.
 */
@Path("/plugins/org.zennoren.plugins.datatiering/datatiering/repositories")
public class WarmTierRepositoryResource extends RestResource implements PluginRestResource {
}
