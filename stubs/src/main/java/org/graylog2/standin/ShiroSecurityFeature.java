// Host stand-in: gives each request a ShiroSecurityContext and, on the API, logs its subject in from HTTP basic
// auth or the session cookie; enforces @RequiresAuthentication and @RequiresPermissions, and writes @AuditEvent
// methods' successes to the audit log.
package org.graylog2.standin;

import jakarta.annotation.Priority;
import jakarta.ws.rs.Priorities;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerRequestFilter;
import jakarta.ws.rs.container.ContainerResponseContext;
import jakarta.ws.rs.container.ContainerResponseFilter;
import jakarta.ws.rs.container.DynamicFeature;
import jakarta.ws.rs.container.ResourceInfo;
import jakarta.ws.rs.core.Cookie;
import jakarta.ws.rs.core.FeatureContext;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Map;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authz.annotation.Logical;
import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.apache.shiro.mgt.SecurityManager;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.util.ThreadContext;
import org.graylog2.audit.AuditActor;
import org.graylog2.audit.AuditEventSender;
import org.graylog2.audit.jersey.AuditEvent;
import org.graylog2.rest.resources.system.CookieFactory;
import org.graylog2.shared.security.ShiroSecurityContext;

public class ShiroSecurityFeature implements DynamicFeature {
    private final SecurityManager securityManager;
    private final AuditEventSender auditEventSender;
    private final boolean loginEagerly;

    /** Without eager login, resources sign the request in themselves through its ShiroSecurityContext. */
    public ShiroSecurityFeature(SecurityManager securityManager, AuditEventSender auditEventSender, boolean loginEagerly) {
        this.securityManager = securityManager;
        this.auditEventSender = auditEventSender;
        this.loginEagerly = loginEagerly;
    }

    @Override
    public void configure(ResourceInfo resourceInfo, FeatureContext context) {
        final Method method = resourceInfo.getResourceMethod();
        final Class<?> resource = resourceInfo.getResourceClass();
        final RequiresPermissions permissions = method.isAnnotationPresent(RequiresPermissions.class)
                ? method.getAnnotation(RequiresPermissions.class) : resource.getAnnotation(RequiresPermissions.class);
        final boolean authenticationRequired = permissions != null
                || method.isAnnotationPresent(RequiresAuthentication.class) || resource.isAnnotationPresent(RequiresAuthentication.class);
        context.register(new SubjectFilter(authenticationRequired, permissions, method.getAnnotation(AuditEvent.class)));
    }

    @Priority(Priorities.AUTHENTICATION)
    private class SubjectFilter implements ContainerRequestFilter, ContainerResponseFilter {
        private final boolean authenticationRequired;
        private final RequiresPermissions permissions;
        private final AuditEvent auditEvent;

        SubjectFilter(boolean authenticationRequired, RequiresPermissions permissions, AuditEvent auditEvent) {
            this.authenticationRequired = authenticationRequired;
            this.permissions = permissions;
            this.auditEvent = auditEvent;
        }

        @Override
        public void filter(ContainerRequestContext request) {
            final Cookie cookie = request.getCookies().get(CookieFactory.AUTHENTICATION_COOKIE);
            final String sessionId = cookie == null ? null : cookie.getValue();
            final Subject subject = new Subject.Builder(securityManager).sessionId(sessionId).sessionCreationEnabled(false).buildSubject();
            ThreadContext.bind(subject);
            final ShiroSecurityContext securityContext = new ShiroSecurityContext(subject, request.getHeaderString(HttpHeaders.AUTHORIZATION),
                    sessionId, request.getSecurityContext().isSecure());
            request.setSecurityContext(securityContext);
            if (loginEagerly && securityContext.hasCredentials()) {
                try {
                    securityContext.loginSubject();
                } catch (AuthenticationException e) {
                    request.abortWith(error(Response.Status.UNAUTHORIZED, "Invalid credentials"));
                    return;
                }
            }
            if (authenticationRequired && !subject.isAuthenticated()) {
                request.abortWith(error(Response.Status.UNAUTHORIZED, "Authentication required"));
            } else if (permissions != null && !permitted(subject)) {
                request.abortWith(error(Response.Status.FORBIDDEN, "Not authorized: " + Arrays.toString(permissions.value())));
            }
        }

        private boolean permitted(Subject subject) {
            return permissions.logical() == Logical.AND
                    ? subject.isPermittedAll(permissions.value())
                    : Arrays.stream(permissions.value()).anyMatch(subject::isPermitted);
        }

        @Override
        public void filter(ContainerRequestContext request, ContainerResponseContext response) {
            final Subject subject = ThreadContext.getSubject();
            if (auditEvent != null && subject != null && subject.getPrincipal() != null && response.getStatus() < 400) {
                auditEventSender.success(AuditActor.user(subject.getPrincipal().toString()), auditEvent.type(),
                        Map.of("path", request.getUriInfo().getPath()));
            }
            ThreadContext.unbindSubject();
        }
    }

    private static Response error(Response.Status status, String message) {
        final Response.ResponseBuilder builder = Response.status(status).type(MediaType.APPLICATION_JSON)
                .entity(Map.of("type", "ApiError", "message", message));
        return status == Response.Status.UNAUTHORIZED
                ? builder.header(HttpHeaders.WWW_AUTHENTICATE, "Basic realm=\"host\"").build() : builder.build();
    }
}
