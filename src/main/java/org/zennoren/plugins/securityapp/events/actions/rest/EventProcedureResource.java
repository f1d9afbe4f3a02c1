package org.zennoren.plugins.securityapp.events.actions.rest;

import jakarta.ws.rs.Path;

import org.graylog2.plugin.rest.PluginRestResource;
import org.graylog2.shared.rest.resources.RestResource;

/**
 * The event procedures' REST resource; registered by the security app module, with no endpoint in this build.
 */
@Path("/plugins/org.zennoren.plugins.securityapp/event_procedures")
public class EventProcedureResource extends RestResource implements PluginRestResource {
}
