// Host stand-in: signs a user in through the active authentication service backend and makes a session holding the
// user's id and name and what the backend asked it to hold.
package org.graylog2.shared.security;

import jakarta.inject.Inject;

import java.util.Optional;

import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.mgt.DefaultSecurityManager;
import org.apache.shiro.session.Session;
import org.apache.shiro.subject.Subject;
import org.graylog2.audit.AuditActor;
import org.graylog2.audit.AuditEventSender;
import org.graylog2.plugin.database.users.User;
import org.graylog2.security.MongoDbSession;
import org.graylog2.shared.users.UserService;
import org.zennoren.security.authservice.AuthServiceBackend;
import org.zennoren.security.authservice.AuthenticationDetails;
import org.zennoren.security.authservice.GlobalAuthServiceConfig;
import org.zennoren.security.authservice.ProvisionerService;

public class SessionCreator {
    private final DefaultSecurityManager securityManager;
    private final GlobalAuthServiceConfig globalAuthServiceConfig;
    private final ProvisionerService provisionerService;
    private final UserService userService;
    private final AuditEventSender auditEventSender;

    @Inject
    public SessionCreator(DefaultSecurityManager securityManager, GlobalAuthServiceConfig globalAuthServiceConfig,
                          ProvisionerService provisionerService, UserService userService, AuditEventSender auditEventSender) {
        this.securityManager = securityManager;
        this.globalAuthServiceConfig = globalAuthServiceConfig;
        this.provisionerService = provisionerService;
        this.userService = userService;
        this.auditEventSender = auditEventSender;
    }

    /** Empty when the backend signs nobody in; the session id, if any, is not reused. */
    public Optional<Session> login(String sessionId, String host, AuthenticationToken token) {
        final AuthServiceBackend backend = globalAuthServiceConfig.getActiveBackend()
                .orElseThrow(() -> new AuthenticationServiceUnavailableException("No active authentication service"));
        // Only a TypedBearerToken gets through this cast, and any other token throws
        // ClassCastException; Graylog's session creator instead hands the token to Shiro's realms
        // through the subject's login.
        final Optional<AuthenticationDetails> details = backend.authenticateAndProvision((TypedBearerToken) token, provisionerService);
        if (details.isEmpty()) {
            // A failed sign-in is only logged in this stub; Graylog's session creator also sends
            // an audit failure event.
            AuthServiceBackend.log.info("Sign-in through <{}> failed", backend.backendType());
            return Optional.empty();
        }
        final User user = userService.loadById(details.get().userDetails().databaseId().orElseThrow());
        final Subject subject = new Subject.Builder(securityManager).host(host).sessionCreationEnabled(true).buildSubject();
        subject.login(new AuthenticatedUserToken(user));
        final Session session = subject.getSession(true);
        session.setAttribute("username", user.getName());
        session.setAttribute(MongoDbSession.USER_ID_ATTRIBUTE, user.getId());
        details.get().sessionAttributes().forEach(session::setAttribute);
        auditEventSender.success(AuditActor.user(user.getName()), "server:session:create");
        return Optional.of(session);
    }
}
