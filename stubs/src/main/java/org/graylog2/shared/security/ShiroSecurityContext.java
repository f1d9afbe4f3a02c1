// Host stand-in: a request's security context: its Shiro subject, signed in from HTTP basic auth or from the
// "authentication" session cookie.
package org.graylog2.shared.security;

import jakarta.ws.rs.core.SecurityContext;

import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.util.Base64;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.subject.Subject;

public class ShiroSecurityContext implements SecurityContext {
    private final Subject subject;
    private final String authorizationHeader;
    private final String sessionId;
    private final boolean secure;

    public ShiroSecurityContext(Subject subject, String authorizationHeader, String sessionId, boolean secure) {
        this.subject = subject;
        this.authorizationHeader = authorizationHeader;
        this.sessionId = sessionId;
        this.secure = secure;
    }

    public Subject getSubject() {
        return subject;
    }

    /** Signs the subject in from the request's credentials, if it has any; bad ones throw AuthenticationException. */
    public void loginSubject() throws AuthenticationException {
        if (authorizationHeader != null && authorizationHeader.regionMatches(true, 0, "Basic ", 0, 6)) {
            final String[] credentials = new String(Base64.getDecoder().decode(authorizationHeader.substring(6).trim()),
                    StandardCharsets.UTF_8).split(":", 2);
            subject.login(new UsernamePasswordToken(credentials[0], credentials.length > 1 ? credentials[1] : ""));
        } else if (sessionId != null && !sessionId.isBlank()) {
            subject.login(new SessionIdToken(sessionId));
        }
    }

    public boolean hasCredentials() {
        return authorizationHeader != null || (sessionId != null && !sessionId.isBlank());
    }

    @Override
    public Principal getUserPrincipal() {
        return subject.getPrincipal() == null ? null : () -> subject.getPrincipal().toString();
    }

    @Override
    public boolean isUserInRole(String role) {
        // Every role check fails in this stub; Graylog's security context asks the subject whether
        // it holds the role.
        return false;
    }

    @Override
    public boolean isSecure() {
        return secure;
    }

    @Override
    public String getAuthenticationScheme() {
        // The scheme is derived from the header here; Graylog's security context returns the
        // scheme it was built with.
        return authorizationHeader != null ? BASIC_AUTH : "session";
    }
}
