// Host stand-in: base class of REST resources; the request's Shiro subject is bound to the request thread.
package org.graylog2.shared.rest.resources;

import jakarta.ws.rs.ForbiddenException;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;
import org.graylog2.plugin.database.users.User;

public abstract class RestResource {
    protected Subject getSubject() {
        return SecurityUtils.getSubject();
    }

    protected User getCurrentUser() {
        return (User) getSubject().getPrincipal();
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
