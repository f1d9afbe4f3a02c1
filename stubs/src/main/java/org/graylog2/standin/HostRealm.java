// Host stand-in: the host's sign-in; the root user from the settings holds every permission, other users
// come from the "users" collection ({username, password: SHA-256 hex, roles: [role ids]}) with the
// permissions of their "roles" documents ({name, permissions}). The subject's principal is the User.
package org.graylog2.standin;

import com.google.common.hash.Hashing;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;

import java.nio.charset.StandardCharsets;

import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.SimpleAuthenticationInfo;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.authz.AuthorizationInfo;
import org.apache.shiro.authz.SimpleAuthorizationInfo;
import org.apache.shiro.realm.AuthorizingRealm;
import org.apache.shiro.subject.PrincipalCollection;
import org.bson.Document;
import org.graylog2.plugin.database.users.User;
import org.graylog2.shared.users.UserService;

public class HostRealm extends AuthorizingRealm {
    private final HostConfiguration configuration;
    private final MongoCollection<Document> users;
    private final UserService userService;

    public HostRealm(HostConfiguration configuration, MongoCollection<Document> users, UserService userService) {
        this.configuration = configuration;
        this.users = users;
        this.userService = userService;
        setAuthorizationCachingEnabled(false);
        setCredentialsMatcher((token, info) -> hash(new String(((UsernamePasswordToken) token).getPassword()))
                .equals(info.getCredentials()));
    }

    public static String hash(String password) {
        return Hashing.sha256().hashString(password, StandardCharsets.UTF_8).toString();
    }

    @Override
    protected AuthenticationInfo doGetAuthenticationInfo(AuthenticationToken token) {
        final String username = ((UsernamePasswordToken) token).getUsername();
        if (configuration.getRootUsername().equals(username)) {
            return new SimpleAuthenticationInfo(userService.load(username), hash(configuration.getRootPassword()), getName());
        }
        final Document user = users.find(Filters.eq("username", username)).first();
        return user == null ? null : new SimpleAuthenticationInfo(userService.load(username), user.getString("password"), getName());
    }

    @Override
    protected AuthorizationInfo doGetAuthorizationInfo(PrincipalCollection principals) {
        final SimpleAuthorizationInfo info = new SimpleAuthorizationInfo();
        info.addStringPermissions(((User) principals.getPrimaryPrincipal()).getPermissions());
        return info;
    }
}
