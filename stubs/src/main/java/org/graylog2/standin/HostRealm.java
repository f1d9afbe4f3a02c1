// Host stand-in: the host's sign-in; the root user from the settings holds every permission, other users
// come from the "users" collection ({username, password: SHA-256 hex, roles: [role ids]}) with the
// permissions of their "roles" documents ({name, permissions}). The subject's principal is the User. A session id
// (the "authentication" cookie) signs in the user of a live session; a user that the session creator authenticated
// through a backend signs in as is. An access token signs its user in as the user name, with the password "token".
package org.graylog2.standin;

import com.google.common.hash.Hashing;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;

import java.nio.charset.StandardCharsets;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.SimpleAuthenticationInfo;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.authz.AuthorizationInfo;
import org.apache.shiro.authz.SimpleAuthorizationInfo;
import org.apache.shiro.realm.AuthorizingRealm;
import org.apache.shiro.session.InvalidSessionException;
import org.apache.shiro.session.Session;
import org.apache.shiro.session.mgt.SimpleSession;
import org.apache.shiro.session.mgt.eis.SessionDAO;
import org.apache.shiro.subject.PrincipalCollection;
import org.bson.Document;
import org.graylog2.plugin.database.users.User;
import org.graylog2.security.AccessTokenService;
import org.graylog2.security.MongoDbSession;
import org.graylog2.shared.security.AuthenticatedUserToken;
import org.graylog2.shared.security.SessionIdToken;
import org.graylog2.shared.users.UserService;

public class HostRealm extends AuthorizingRealm {
    private final HostConfiguration configuration;
    private final MongoCollection<Document> users;
    private final UserService userService;
    private final SessionDAO sessionDAO;
    private final AccessTokenService accessTokenService;

    public HostRealm(HostConfiguration configuration, MongoCollection<Document> users, UserService userService, SessionDAO sessionDAO,
                     AccessTokenService accessTokenService) {
        this.configuration = configuration;
        this.users = users;
        this.userService = userService;
        this.sessionDAO = sessionDAO;
        this.accessTokenService = accessTokenService;
        setAuthorizationCachingEnabled(false);
        // Passwords are checked as the unsalted SHA-256 hex of the given password against the
        // stored value, unlike Graylog, which by default stores its users' passwords as bcrypt
        // hashes.
        setCredentialsMatcher((token, info) -> !(token instanceof UsernamePasswordToken password)
                || hash(new String(password.getPassword())).equals(info.getCredentials()));
    }

    @Override
    public boolean supports(AuthenticationToken token) {
        return token instanceof UsernamePasswordToken || token instanceof SessionIdToken || token instanceof AuthenticatedUserToken;
    }

    public static String hash(String password) {
        return Hashing.sha256().hashString(password, StandardCharsets.UTF_8).toString();
    }

    @Override
    protected AuthenticationInfo doGetAuthenticationInfo(AuthenticationToken token) {
        if (token instanceof AuthenticatedUserToken authenticated) {
            return new SimpleAuthenticationInfo(authenticated.user(), authenticated.getCredentials(), getName());
        }
        if (token instanceof SessionIdToken sessionIdToken) {
            final Session session;
            try {
                session = sessionDAO.readSession(sessionIdToken.sessionId());
                ((SimpleSession) session).validate();
            } catch (InvalidSessionException e) {
                throw new AuthenticationException("No valid session", e);
            }
            final User user = userService.loadById(String.valueOf(session.getAttribute(MongoDbSession.USER_ID_ATTRIBUTE)));
            return user == null ? null : new SimpleAuthenticationInfo(user, sessionIdToken.sessionId(), getName());
        }
        final UsernamePasswordToken password = (UsernamePasswordToken) token;
        if (AccessTokenService.TOKEN_PASSWORD.equals(new String(password.getPassword()))) {
            final User user = accessTokenService.userNameFor(password.getUsername()).map(userService::load).orElse(null);
            if (user != null) {
                return new SimpleAuthenticationInfo(user, hash(AccessTokenService.TOKEN_PASSWORD), getName());
            }
        }
        final String username = password.getUsername();
        if (configuration.getRootUsername().equals(username)) {
            return new SimpleAuthenticationInfo(userService.load(username), hash(configuration.getRootPassword()), getName());
        }
        final Document user = users.find(Filters.eq("username", username)).first();
        return user == null ? null : new SimpleAuthenticationInfo(userService.user(user), user.getString("password"), getName());
    }

    @Override
    protected AuthorizationInfo doGetAuthorizationInfo(PrincipalCollection principals) {
        final SimpleAuthorizationInfo info = new SimpleAuthorizationInfo();
        info.addStringPermissions(((User) principals.getPrimaryPrincipal()).getPermissions());
        return info;
    }
}
