/*
 * Provides the shared HTTP and HTML helpers used by the SAML tests, plus one end-to-end test that
 * signs a user in through the IdP and signs them out again. activateBackend builds a backend from
 * SAMLConfigResource's generated credentials and fetched metadata, saves it and makes it active.
 * signInAtIdp then starts a login at the service provider, follows the redirect to the IdP,
 * submits the user's attributes and returns the page the IdP would auto-post to the assertion
 * consumer. hiddenFields and action scrape that page with regular expressions, so callers can
 * repost it or alter it first. cookie extracts the authentication cookie for later requests.
 */
package org.zennoren.plugins.security.authservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringEscapeUtils;
import org.bson.Document;
import org.junit.jupiter.api.Test;
import org.zennoren.plugins.TestServer;
import org.zennoren.plugins.security.authservice.backend.saml.SAMLAuthServiceBackendConfig;
import org.zennoren.plugins.security.authservice.backend.saml.SAMLCredential;
import org.zennoren.plugins.security.authservice.backend.saml.SAMLIdpMetadata;
import org.zennoren.plugins.security.authservice.rest.saml.SAMLConfigResource;
import org.zennoren.security.authservice.AuthServiceBackendDTO;
import org.zennoren.security.authservice.DBAuthServiceBackendService;
import org.zennoren.security.authservice.GlobalAuthServiceConfig;

/** Sign-in to sign-out through the IdP stand-in, with a SAML backend stored and activated from the injector. */
class SAMLSignInTest {
    /**
     * HttpClient's default redirect policy does not follow redirects, so tests see each 302 or 303
     * and read its Location header themselves.
     */
    private static final HttpClient CLIENT = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
    /**
     * This matches only inputs written with type, name and value in exactly this order and with
     * double quotes; the value may be empty.
     */
    private static final Pattern INPUT = Pattern.compile("<input type=\"hidden\" name=\"([^\"]+)\" value=\"([^\"]*)\"");
    /**
     * Only the first form's action is used, because action calls find once.
     */
    private static final Pattern ACTION = Pattern.compile("<form[^>]* action=\"([^\"]+)\"");


    static String idpBaseUrl() {
        // The IdP listens on the loopback address, at the port taken from the host configuration.
        return "http://127.0.0.1:" + TestServer.injector().getInstance(org.graylog2.standin.HostConfiguration.class).getSamlIdpStandinPort();
    }

    /** A SAML backend on the IdP stand-in, made from the configuration resource's answers, stored and activated. */
    static AuthServiceBackendDTO activateBackend(Set<String> allowedGroups) {
        // Each call generates new SP keys and fetches the IdP metadata again, so every activation
        // saves a separate backend document.
        final SAMLConfigResource config = TestServer.injector().getInstance(SAMLConfigResource.class);
        final SAMLConfigResource.SPCredentialResponse credentials = config.generateSpCredentials();
        final SAMLIdpMetadata metadata = config.getIdpMetadata(new SAMLConfigResource.MetadataRequest(idpBaseUrl() + "/metadata"));
        // The backend uses /ui/ as the SP base URL, a 5-minute request age limit, metadata refresh
        // on login and the given allowed groups, and leaves the remaining options null.
        final AuthServiceBackendDTO backend = TestServer.injector().getInstance(DBAuthServiceBackendService.class).save(new AuthServiceBackendDTO(null,
                "IdP stand-in", null, Set.of(), new SAMLAuthServiceBackendConfig("saml", "http://sp.test/entity",
                TestServer.get().uri().resolve("/ui/").toString(), List.of(new SAMLCredential(credentials.privateKey(), credentials.certificate())),
                Duration.ofMinutes(5), idpBaseUrl() + "/metadata", SAMLAuthServiceBackendConfig.MetadataRefresh.ON_LOGIN, metadata,
                allowedGroups, null, null, null, null, null, null)));
        // The backend saved last becomes the active one.
        TestServer.injector().getInstance(GlobalAuthServiceConfig.class).setActiveBackend(backend.id());
        return backend;
    }

    static URI sso() {
        return TestServer.get().uri().resolve("/sso/saml/");
    }

    static HttpResponse<String> send(HttpRequest.Builder request) {
        // Checked I/O and interrupt exceptions are wrapped in IllegalStateException, so the
        // helpers can be called without throws clauses.
        try {
            return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    static HttpResponse<String> get(String url, String cookie) {
        // A null cookie sends the request without a session; otherwise the value is sent as the
        // "authentication" cookie.
        final HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url)).GET();
        if (cookie != null) {
            request.header("Cookie", "authentication=" + cookie);
        }
        return send(request);
    }

    static HttpResponse<String> post(String url, Map<String, String> form) {
        return send(formPost(url, form));
    }

    /**
     * Only the values are URL-encoded, not the keys, and fields keep the map's order; the builder
     * is returned so a caller can add headers such as a Cookie before sending.
     */
    static HttpRequest.Builder formPost(String url, Map<String, String> form) {
        return HttpRequest.newBuilder(URI.create(url)).header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form.entrySet().stream()
                        .map(field -> field.getKey() + "=" + URLEncoder.encode(field.getValue(), StandardCharsets.UTF_8))
                        .collect(Collectors.joining("&"))));
    }

    static Map<String, String> hiddenFields(String html) {
        // The map is a mutable LinkedHashMap in page order, so callers can replace a field before
        // reposting; values are HTML-unescaped, and a repeated name keeps its last value.
        final Map<String, String> fields = new LinkedHashMap<>();
        final Matcher matcher = INPUT.matcher(html);
        while (matcher.find()) {
            fields.put(matcher.group(1), StringEscapeUtils.unescapeHtml(matcher.group(2)));
        }
        return fields;
    }

    static String action(String html) {
        final Matcher matcher = ACTION.matcher(html);
        // The page body is the failure message, so a missing form shows what the server returned
        // instead.
        assertTrue(matcher.find(), html);
        return StringEscapeUtils.unescapeHtml(matcher.group(1));
    }

    /** Signs in at the IdP as the user and answers the page it posts to the assertion consumer. */
    static String signInAtIdp(String relayState, String username, String groups) {
        final String idp = idpBaseUrl();
        final HttpResponse<String> login = get(sso().resolve("login?relayState=" + relayState).toString(), null);
        assertEquals(302, login.statusCode(), login.body());
        final String location = login.headers().firstValue("Location").orElseThrow();
        assertTrue(location.startsWith(idp + "/sso?SAMLRequest="), location);
        final Map<String, String> form = hiddenFields(get(location, null).body());
        form.putAll(Map.of("username", username, "email", username + "@example.org", "groups", groups, "first_name", "Al", "last_name", "Ice"));
        return post(idp + "/sso/login", form).body();
    }

    static String cookie(HttpResponse<String> response) {
        // The value is the text between "authentication=" and the first ';'; null is returned when
        // no such Set-Cookie header is present.
        return response.headers().allValues("Set-Cookie").stream().filter(header -> header.startsWith("authentication="))
                .map(header -> header.substring("authentication=".length(), header.indexOf(';'))).findFirst().orElse(null);
    }

    @Test
    void signsInAndOutThroughTheIdp() {
        final URI sso = sso();
        final String idp = idpBaseUrl();
        // Before any backend is activated, a post to the consumer with no fields is answered with
        // 400.
        assertEquals(400, post(sso.resolve("acs").toString(), Map.of()).statusCode());
        activateBackend(Set.of());
        final String acsPage = signInAtIdp("/x", "alice", "blue");
        final Map<String, String> response = hiddenFields(acsPage);
        final HttpResponse<String> acs = post(action(acsPage), response);
        assertEquals(303, acs.statusCode(), acs.body());
        // The relay state "/x" is resolved under the /ui/ base, giving /ui/x.
        assertEquals(TestServer.get().uri().resolve("/ui/x").toString(), acs.headers().firstValue("Location").orElseThrow());
        final String cookie = cookie(acs);
        assertNotNull(cookie);
        // The user is looked up by auth_service_uid, which holds the Base64 of the name id
        // "alice".
        final Document user = TestServer.collection("users").find(new Document("auth_service_uid",
                Base64.getEncoder().encodeToString("alice".getBytes(StandardCharsets.UTF_8)))).first();
        assertEquals("alice@example.org", user.getString("email"));
        // The full name joins the first name "Al" and last name "Ice" with a space.
        assertEquals("Al Ice", user.getString("full_name"));
        assertEquals(200, get(TestServer.get().uri().resolve("saml/config/idp/default-attribute-mapping").toString(), cookie).statusCode());
        // A login request that carries a valid session cookie goes straight to /ui/ without
        // another trip to the IdP.
        final HttpResponse<String> again = get(sso.resolve("login").toString(), cookie);
        assertEquals(302, again.statusCode());
        assertEquals(TestServer.get().uri().resolve("/ui/").toString(), again.headers().firstValue("Location").orElseThrow());

        // Reposting the same response must fail, because its request was already used up.
        final HttpResponse<String> replay = post(action(acsPage), response);
        assertEquals(303, replay.statusCode());
        assertTrue(replay.headers().firstValue("Location").orElseThrow().contains("_saml_login_error_="));

        final String logoutPage = get(idp + "/slo/start?name_id=alice&relay_state=back&destination="
                + URLEncoder.encode(sso.resolve("logout").toString(), StandardCharsets.UTF_8), null).body();
        final HttpResponse<String> logout = post(action(logoutPage), hiddenFields(logoutPage));
        assertEquals(302, logout.statusCode(), logout.body());
        final String idpAnswer = get(logout.headers().firstValue("Location").orElseThrow(), null).body();
        // The IdP's answer begins with the status followed by a space, and ends with the relay
        // state it was sent, "back".
        assertEquals("status=urn:oasis:names:tc:SAML:2.0:status:Success", idpAnswer.split(" ")[0]);
        assertTrue(idpAnswer.endsWith("relay_state=back"), idpAnswer);
        assertEquals(401, get(TestServer.get().uri().resolve("saml/config/idp/default-attribute-mapping").toString(), cookie).statusCode());
    }
}
