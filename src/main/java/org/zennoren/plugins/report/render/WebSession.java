package org.zennoren.plugins.report.render;

import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.session.Session;
import org.apache.shiro.subject.Subject;
import org.graylog2.plugin.database.users.User;
import org.graylog2.security.AccessTokenService;
import org.graylog2.security.MongoDbSession;

/**
 * A signed-in session of a user for one render: the subject signs in with the user's access token,
 * and the id of its session is what the browser sends as the "authentication" cookie.
 */
public class WebSession {
    private final String accessToken;
    private final Subject subject;
    private Session session;

    public WebSession(String userName, String accessToken, Subject subject) {
        this.accessToken = accessToken;
        this.subject = subject;
    }

    /**
     * Signs the subject in with the access token, as HTTP basic auth with a token does, and keeps
     * its session, which names the signed-in user so that its id signs the user in again.
     */
    public void login() {
        subject.login(new UsernamePasswordToken(accessToken, AccessTokenService.TOKEN_PASSWORD));
        this.session = subject.getSession();
        session.setAttribute(MongoDbSession.USER_ID_ATTRIBUTE, ((User) subject.getPrincipal()).getId());
    }

    public String getAccessToken() {
        return accessToken;
    }

    public Subject getSubject() {
        return subject;
    }

    public Session getSession() {
        return session;
    }
}
