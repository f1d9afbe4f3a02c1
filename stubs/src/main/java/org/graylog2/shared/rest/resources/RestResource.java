// Host stand-in: base class of REST resources; the request's Shiro subject is bound to the request thread, and the
// user service is injected into the field.
package org.graylog2.shared.rest.resources;

import jakarta.inject.Inject;
import jakarta.ws.rs.ForbiddenException;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.UriBuilder;
import jakarta.ws.rs.core.UriInfo;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;
import org.graylog2.plugin.database.users.User;
import org.graylog2.shared.users.UserService;
import org.graylog2.standin.HostConfiguration;
import org.jvnet.hk2.annotations.Optional;

public abstract class RestResource {
    // Guice injects it into the API's resources; HK2, which makes the resources outside the API, finds it through
    // the bridge to Guice and leaves the API's resource instances to Guice.
    @Inject
    @Optional
    protected UserService userService;

    @Inject
    @Optional
    private HostConfiguration hostConfiguration;

    @Context
    private UriInfo uriInfo;

    protected Subject getSubject() {
        return SecurityUtils.getSubject();
    }

    protected User getCurrentUser() {
        return (User) getSubject().getPrincipal();
    }

    protected boolean isPermitted(String permission) {
        return getSubject().isPermitted(permission);
    }

    protected boolean isPermitted(String permission, String instanceId) {
        return getSubject().isPermitted(permission + ":" + instanceId);
    }

    protected void checkPermission(String permission, String instanceId) {
        if (!isPermitted(permission, instanceId)) {
            throw new ForbiddenException("Not authorized to access resource id <" + instanceId + ">");
        }
    }

    /** The API's base URI: the request's, or outside a request the one browsers reach this server at. */
    protected UriBuilder getUriBuilderToSelf() {
        try {
            return uriInfo.getBaseUriBuilder();
        } catch (RuntimeException outsideRequest) {
            return UriBuilder.fromUri(hostConfiguration.getHttpExternalUri()).path("api/");
        }
    }
}
