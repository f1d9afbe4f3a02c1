// Host stand-in: the web front end's pages, served at the root of the host's HTTP server. "/" is the sign-in page
// ("Welcome to …"). A report's page ("report/<id>?now=…&from=…&to=…") shows the report id, the range and the user of
// the session that the "authentication" cookie names, a widget's page ("widget/<dashboard id>/<widget id>") the
// dashboard, widget and user; their script adds #render-complete, or #render-error "Not signed in" when the cookie names
// no valid session. It calls no endpoint; any other page is not found.
package org.graylog2.standin;

import com.google.common.html.HtmlEscapers;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.mgt.SecurityManager;
import org.apache.shiro.subject.Subject;
import org.glassfish.grizzly.http.Cookie;
import org.glassfish.grizzly.http.server.HttpHandler;
import org.glassfish.grizzly.http.server.Request;
import org.glassfish.grizzly.http.server.Response;
import org.glassfish.grizzly.http.util.HttpStatus;
import org.graylog2.plugin.database.users.User;
import org.graylog2.rest.resources.system.CookieFactory;
import org.graylog2.shared.security.SessionIdToken;

public class FrontendStandIn extends HttpHandler {
    private final SecurityManager securityManager;

    public FrontendStandIn(SecurityManager securityManager) {
        this.securityManager = securityManager;
    }

    @Override
    public void service(Request request, Response response) throws Exception {
        final String path = request.getDecodedRequestURI();
        if (!request.getMethod().getMethodString().equals("GET")) {
            response.sendError(HttpStatus.METHOD_NOT_ALLOWED_405.getStatusCode());
            return;
        }
        final String[] segments = path.substring(1).split("/", -1);
        final String page;
        if (path.equals("/")) {
            page = signInPage();
        } else if (segments.length == 2 && segments[0].equals("report")) {
            page = renderPage("Report", Map.of("report", segments[1]), request, user(request));
        } else if (segments.length == 3 && segments[0].equals("widget")) {
            page = renderPage("Widget", Map.of("dashboard", segments[1], "widget", segments[2]), request, user(request));
        } else {
            response.sendError(HttpStatus.NOT_FOUND_404.getStatusCode());
            return;
        }
        response.setContentType("text/html; charset=utf-8");
        final byte[] body = page.getBytes(StandardCharsets.UTF_8);
        response.setContentLength(body.length);
        response.getOutputStream().write(body);
    }

    private static String signInPage() {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Sign in</title></head>"
                + "<body><h1>Welcome to the web front end</h1><p>Sign in to continue.</p></body></html>";
    }

    /** The page's title, the ids its path names, the range its parameters give (reports only) and the signed-in user, if any. */
    private static String renderPage(String title, Map<String, String> ids, Request request, Optional<User> user) {
        final Map<String, String> parameters = parameters(request);
        final StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>")
                .append(title).append("</title></head><body><h1>").append(title).append("</h1>");
        new TreeMap<>(ids).forEach((name, id) -> html.append("<p>").append(name).append(": <span id=\"").append(name).append("\">")
                .append(escape(id)).append("</span></p>"));
        if (ids.containsKey("report")) {
            html.append("<p>Now: <span id=\"now\">").append(escape(parameters.getOrDefault("now", ""))).append("</span></p>")
                    .append("<p>Range: <span id=\"range\">")
                    .append(parameters.containsKey("from") || parameters.containsKey("to")
                            ? escape(parameters.getOrDefault("from", "")) + " to " + escape(parameters.getOrDefault("to", ""))
                            : "the range of each widget")
                    .append("</span></p>");
        }
        html.append("<p>User: <span id=\"user\">").append(user.map(u -> escape(u.getName())).orElse("")).append("</span></p>")
                .append("<script>\n")
                .append("const signedIn = ").append(user.isPresent()).append(";\n")
                .append("const marker = document.createElement('div');\n")
                .append("marker.id = signedIn ? 'render-complete' : 'render-error';\n")
                .append("marker.textContent = signedIn ? 'Rendered' : 'Not signed in';\n")
                .append("document.body.appendChild(marker);\n")
                .append("</script></body></html>");
        return html.toString();
    }

    private static Map<String, String> parameters(Request request) {
        final Map<String, String> parameters = new TreeMap<>();
        request.getParameterNames().forEach(name -> parameters.put(name, request.getParameter(name)));
        return parameters;
    }

    /** The user of the live session that the request's "authentication" cookie names. */
    private Optional<User> user(Request request) {
        for (Cookie cookie : request.getCookies()) {
            if (cookie.getName().equals(CookieFactory.AUTHENTICATION_COOKIE) && !cookie.getValue().isBlank()) {
                final Subject subject = new Subject.Builder(securityManager).sessionCreationEnabled(false).buildSubject();
                try {
                    subject.login(new SessionIdToken(cookie.getValue()));
                    return Optional.ofNullable((User) subject.getPrincipal());
                } catch (AuthenticationException e) {
                    return Optional.empty();
                }
            }
        }
        return Optional.empty();
    }

    private static String escape(String text) {
        return HtmlEscapers.htmlEscaper().escape(text);
    }
}
