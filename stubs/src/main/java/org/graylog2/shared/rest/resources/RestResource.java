// Host stand-in: base class of REST resources; the request's Shiro subject is bound to the request thread, and the
// user service is injected into the field.
package org.graylog2.shared.rest.resources;

import jakarta.inject.Inject;
import jakarta.ws.rs.ForbiddenException;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;
import org.graylog2.plugin.database.users.User;
import org.graylog2.shared.users.UserService;
import org.jvnet.hk2.annotations.Optional;

public abstract class RestResource {
    // Guice injects it into the API's resources; HK2, which makes the resources outside the API, finds it through
    // the bridge to Guice and leaves the API's resource instances to Guice.
    @Inject
    @Optional
    protected UserService userService;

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
}
