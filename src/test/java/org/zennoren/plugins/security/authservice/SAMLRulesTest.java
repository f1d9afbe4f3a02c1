/*
 * Checks how the SAML sign-in, logout, team sync and session-answer code treats tampered, aged,
 * replayed or group-restricted input, by driving the running test server over HTTP with the static
 * helpers of SAMLSignInTest. Most tests first store and activate a backend with activateBackend,
 * then get the IdP's auto-posting page from signInAtIdp and deliver it to the assertion consumer,
 * either unchanged through consume or after editing its decoded XML. The sso URI is set and the
 * "teams" collection is emptied before each test. failed recognizes a refused assertion by the 303
 * redirect that carries the login error parameter.
 */
package org.zennoren.plugins.security.authservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.zennoren.plugins.security.authservice.SAMLSignInTest.action;
import static org.zennoren.plugins.security.authservice.SAMLSignInTest.activateBackend;
import static org.zennoren.plugins.security.authservice.SAMLSignInTest.cookie;
import static org.zennoren.plugins.security.authservice.SAMLSignInTest.formPost;
import static org.zennoren.plugins.security.authservice.SAMLSignInTest.get;
import static org.zennoren.plugins.security.authservice.SAMLSignInTest.hiddenFields;
import static org.zennoren.plugins.security.authservice.SAMLSignInTest.idpBaseUrl;
import static org.zennoren.plugins.security.authservice.SAMLSignInTest.post;
import static org.zennoren.plugins.security.authservice.SAMLSignInTest.send;
import static org.zennoren.plugins.security.authservice.SAMLSignInTest.signInAtIdp;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.shiro.mgt.DefaultSecurityManager;
import org.apache.shiro.session.Session;
import org.apache.shiro.session.mgt.SimpleSession;
import org.apache.shiro.subject.Subject;
import org.bson.Document;
import org.bson.types.ObjectId;
import org.graylog2.security.MongoDBSessionService;
import org.graylog2.shared.security.AuthenticatedUserToken;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.zennoren.plugins.TestServer;
import org.zennoren.plugins.security.authservice.backend.saml.SAMLAuthServiceBackendConfig;
import org.zennoren.plugins.security.authservice.backend.saml.SAMLAuthnRequestDTO;
import org.zennoren.plugins.security.authservice.backend.saml.SAMLAuthnRequestService;
import org.zennoren.plugins.security.authservice.backend.saml.SAMLTeamSyncBackend;
import org.zennoren.plugins.security.authservice.backend.saml.SAMLTeamSyncBackendConfig;
import org.zennoren.plugins.security.authservice.rest.OauthSessionResponse;
import org.zennoren.plugins.security.authservice.rest.OauthSessionResponseFactory;
import org.zennoren.plugins.security.teams.TeamDTO;
import org.zennoren.plugins.security.teams.sync.DBTeamSyncBackendsService;
import org.zennoren.plugins.security.teams.sync.TeamSyncBackendDTO;
import org.zennoren.security.authservice.AuthServiceBackendDTO;
import org.zennoren.security.authservice.DBAuthServiceBackendService;
import org.zennoren.security.authservice.GlobalAuthServiceConfig;

class SAMLRulesTest {
    private URI sso;

    @BeforeEach
    void sso() {
        // The trailing slash matters: with it, resolve("login") gives /sso/saml/login, while
        // without it the "saml" segment would be replaced.
        sso = TestServer.get().uri().resolve("/sso/saml/");
        // Emptying teams lets syncsTheTeamsOfTheAssertedGroups compare the whole collection with
        // exactly List.of("blue").
        TestServer.collection("teams").deleteMany(new Document());
    }

    /**
     * Reposts the page's hidden fields (SAMLResponse and relay state) to its form action
     * unchanged, as a browser would when the page auto-submits.
     */
    private HttpResponse<String> consume(String acsPage) {
        return post(action(acsPage), hiddenFields(acsPage));
    }

    /**
     * The status is checked first, so a non-303 answer returns false without reading headers,
     * while a 303 with no Location header throws from orElseThrow.
     */
    private static boolean failed(HttpResponse<String> acs) {
        return acs.statusCode() == 303 && acs.headers().firstValue("Location").orElseThrow().contains("_saml_login_error_=");
    }

    @Test
    void refusesResponsesThatAreChangedAgedOrOutsideTheAllowedGroups() {
        // A fresh ObjectId matches no stored backend, so the login endpoint answers 503 while no
        // usable backend is active.
        TestServer.injector().getInstance(GlobalAuthServiceConfig.class).setActiveBackend(new ObjectId().toHexString());
        assertEquals(503, get(sso.resolve("login").toString(), null).statusCode());

        activateBackend(Set.of());
        final String page = signInAtIdp("/y", "dora", "blue");
        final Map<String, String> fields = hiddenFields(page);
        // The MIME decoder tolerates line breaks in the posted value; swapping the email inside
        // the signed XML and re-encoding it must make the consumer refuse the response.
        final String xml = new String(Base64.getMimeDecoder().decode(fields.get("SAMLResponse")), StandardCharsets.UTF_8);
        fields.put("SAMLResponse", Base64.getEncoder().encodeToString(xml.replace("dora@example.org", "eve@example.org").getBytes(StandardCharsets.UTF_8)));
        assertTrue(failed(post(action(page), fields)));

        // Both an absolute URL and a "///" path that a browser would read as another host are
        // URL-encoded into the relay state, and both must land on /ui/ instead of the outside
        // address.
        for (String elsewhere : List.of("http://evil.example/x", "///evil.example/x")) {
            final HttpResponse<String> absolute = consume(signInAtIdp(URLEncoder.encode(elsewhere, StandardCharsets.UTF_8), "dora", "blue"));
            assertEquals(TestServer.get().uri().resolve("/ui/").toString(), absolute.headers().firstValue("Location").orElseThrow());
        }

        // With "admins" as the only allowed group, a user asserted with just "blue" is refused,
        // while "blue,admins" (comma-separated in the IdP form) gets in.
        activateBackend(Set.of("admins"));
        assertTrue(failed(consume(signInAtIdp("/y", "dora", "blue"))));
        assertFalse(failed(consume(signInAtIdp("/y", "dora", "blue,admins"))));

        // The request store is tested directly: "old" is 10 minutes old, past the 5-minute limit,
        // so consume returns empty; "new" is returned once and is empty on the second call, so
        // each request id can be used a single time.
        final SAMLAuthnRequestService requests = TestServer.injector().getInstance(SAMLAuthnRequestService.class);
        requests.create(SAMLAuthnRequestDTO.builder().authBackendId("b").requestId("old").createdAt(ZonedDateTime.now().minusMinutes(10)).build());
        requests.create(SAMLAuthnRequestDTO.builder().authBackendId("b").requestId("new").createdAt(ZonedDateTime.now()).build());
        assertTrue(requests.consume("b", "old", Duration.ofMinutes(5)).isEmpty());
        assertTrue(requests.consume("b", "new", Duration.ofMinutes(5)).isPresent());
        assertTrue(requests.consume("b", "new", Duration.ofMinutes(5)).isEmpty());
    }

    @Test
    void refusesASignedAssertionReplayedUnderANewRequest() {
        activateBackend(Set.of());
        final String page = signInAtIdp("/", "carol", "");
        final Map<String, String> fields = hiddenFields(page);
        // The first post is accepted and uses up the request that the response answers.
        assertFalse(failed(post(action(page), fields)));
        // A new login is started only to get a fresh, still-pending request id, which the IdP's
        // form carries in its request_id field.
        final String login = get(sso.resolve("login").toString(), null).headers().firstValue("Location").orElseThrow();
        final String requestId = hiddenFields(get(login, null).body()).get("request_id");
        final String xml = new String(Base64.getMimeDecoder().decode(fields.get("SAMLResponse")), StandardCharsets.UTF_8);
        // Pointing InResponseTo at the pending request changes the signed XML, so the old
        // assertion must be refused instead of being accepted under the new request.
        fields.put("SAMLResponse", Base64.getEncoder().encodeToString(
                xml.replaceFirst("InResponseTo=\"[^\"]+\"", "InResponseTo=\"" + requestId + "\"").getBytes(StandardCharsets.UTF_8)));
        assertTrue(failed(post(action(page), fields)));
    }

    @Test
    void readsConfiguredAttributesBeforeTheDefaults() {
        final AuthServiceBackendDTO backend = activateBackend(Set.of());
        final SAMLAuthServiceBackendConfig config = (SAMLAuthServiceBackendConfig) backend.config();
        // The backend is saved again with metadata refresh disabled, and the set after the allowed
        // groups now lists "firstname"; the check below shows that the stored email then becomes
        // "Al", the first name posted by signInAtIdp, instead of the email attribute.
        TestServer.injector().getInstance(DBAuthServiceBackendService.class).save(backend.withConfig(new SAMLAuthServiceBackendConfig("saml",
                config.spEntityId(), config.spBaseUrl(), config.spCredentials(), config.spMaxAuthnRequestAge(), config.idpMetadataUrl(),
                SAMLAuthServiceBackendConfig.MetadataRefresh.DISABLED, config.idpMetadata(), Set.of(), Set.of("firstname"), null, null, null, null, null)));
        assertFalse(failed(consume(signInAtIdp("/", "erin", ""))));
        assertEquals("Al", TestServer.collection("users").find(new Document("username", "erin")).first().getString("email"));
    }

    @Test
    void stopsOnlyTheSessionsOfTheLoggedOutIndexes() {
        activateBackend(Set.of());
        final String cookie = cookie(consume(signInAtIdp("/", "carol", "")));
        // A second session for carol is built directly on the security manager and tagged with the
        // SAML session index "_elsewhere", which the IdP's logout request does not name.
        final Subject other = new Subject.Builder(TestServer.injector().getInstance(DefaultSecurityManager.class)).sessionCreationEnabled(true).buildSubject();
        other.login(new AuthenticatedUserToken(TestServer.user("carol")));
        final Session otherSession = other.getSession(true);
        otherSession.setAttribute("user_id", TestServer.user("carol").getId());
        // A mutable HashSet is stored so the logout code can change the attribute in place.
        otherSession.setAttribute("saml-session-indexes", new HashSet<>(Set.of("_elsewhere")));

        final String destination = URLEncoder.encode(sso.resolve("logout").toString(), StandardCharsets.UTF_8);
        // A logout request for the unknown name id "nobody" must be answered with the Requester
        // status.
        final String unknownPage = get(idpBaseUrl() + "/slo/start?name_id=nobody&destination=" + destination, null).body();
        assertTrue(get(post(action(unknownPage), hiddenFields(unknownPage)).headers().firstValue("Location").orElseThrow(), null)
                .body().startsWith("status=urn:oasis:names:tc:SAML:2.0:status:Requester"));
        final String page = get(idpBaseUrl() + "/slo/start?name_id=carol&destination=" + destination, null).body();
        final Map<String, String> changed = hiddenFields(page);
        final String xml = new String(Base64.getMimeDecoder().decode(changed.get("SAMLRequest")), StandardCharsets.UTF_8);
        // Putting "1" in front of the IssueInstant value alters the signed request, which must be
        // answered with the Responder status.
        changed.put("SAMLRequest", Base64.getEncoder().encodeToString(xml.replace("IssueInstant=\"", "IssueInstant=\"1").getBytes(StandardCharsets.UTF_8)));
        assertTrue(get(post(action(page), changed).headers().firstValue("Location").orElseThrow(), null)
                .body().startsWith("status=urn:oasis:names:tc:SAML:2.0:status:Responder"));
        // A logout post with no SAML fields is rejected with 400.
        assertEquals(400, post(sso.resolve("logout").toString(), Map.of()).statusCode());

        // The genuine logout request is delivered; afterwards only the "_elsewhere" session is
        // still stored for carol, and the browser cookie's session is refused with 401.
        post(action(page), hiddenFields(page));
        final List<String> remaining = TestServer.injector().getInstance(MongoDBSessionService.class).loadAll().stream()
                .filter(session -> session.getUserIdAttribute().equals(Optional.of(TestServer.user("carol").getId())))
                .map(session -> session.getSessionId()).toList();
        assertEquals(List.of(String.valueOf(otherSession.getId())), remaining);
        assertEquals(401, get(TestServer.get().uri().resolve("saml/config/idp/default-attribute-mapping").toString(), cookie).statusCode());
    }

    @Test
    void stopsTheOldSessionWhenSigningInAgainWithItsCookie() {
        activateBackend(Set.of());
        final String cookie = cookie(consume(signInAtIdp("/", "dave", "")));
        final String page = signInAtIdp("/", "dave", "");
        // formPost and send are used so the old cookie can be attached; signing in again with it
        // must end that older session, so the cookie then gets 401.
        assertFalse(failed(send(formPost(action(page), hiddenFields(page)).header("Cookie", "authentication=" + cookie))));
        assertEquals(401, get(TestServer.get().uri().resolve("saml/config/idp/default-attribute-mapping").toString(), cookie).statusCode());
    }

    @Test
    void syncsTheTeamsOfTheAssertedGroups() {
        final AuthServiceBackendDTO backend = activateBackend(Set.of());
        // EXCLUDE with "green" keeps that group from becoming a team, and every synced team gets
        // "role-1".
        final TeamSyncBackendDTO teamSync = TestServer.injector().getInstance(DBTeamSyncBackendsService.class).save(new TeamSyncBackendDTO(null,
                backend.id(), TeamSyncBackendDTO.SelectionType.EXCLUDE, Set.of("green"), Set.of("role-1"), SAMLTeamSyncBackendConfig.empty()));
        assertFalse(failed(consume(signInAtIdp("/", "frank", "blue,green"))));
        final String frank = TestServer.user("frank").getId();
        final List<Document> teams = TestServer.collection("teams").find().into(new ArrayList<>());
        // Only "blue" exists, holding frank and role-1, so the excluded "green" created nothing.
        assertEquals(List.of("blue"), teams.stream().map(team -> team.getString("name")).toList());
        assertEquals(List.of(frank), teams.get(0).getList("users", String.class));
        assertEquals(List.of("role-1"), teams.get(0).getList("roles", String.class));

        // Signing in with only "red" removes frank from "blue" (the team stays, with no users) and
        // adds him to a new "red" team of type SYNCED.
        assertFalse(failed(consume(signInAtIdp("/", "frank", "red"))));
        assertEquals(List.of(), TestServer.collection("teams").find(new Document("name", "blue")).first().getList("users", String.class));
        assertEquals(List.of(frank), TestServer.collection("teams").find(new Document("name", "red")).first().getList("users", String.class));
        assertEquals(TeamDTO.Type.SYNCED.name(), TestServer.collection("teams").find(new Document("name", "red")).first().getString("type"));

        // A full group sync started through the backend factory, outside a login, is expected to
        // report no success here.
        assertFalse(TestServer.injector().getInstance(SAMLTeamSyncBackend.Factory.class).create(backend, teamSync).syncGroups().success());
    }

    @Test
    void answersSessionsWithTheirIdToken() {
        final OauthSessionResponseFactory factory = TestServer.injector().getInstance(OauthSessionResponseFactory.class);
        final SimpleSession session = new SimpleSession();
        session.setId("s-1");
        session.setAttribute("username", "gina");
        // Without an "id-token" attribute the answer's idToken is null; once it is set, the
        // factory returns it together with the session's username.
        assertNull(((OauthSessionResponse) factory.forSession(session)).idToken());
        session.setAttribute("id-token", "token-1");
        final OauthSessionResponse response = (OauthSessionResponse) factory.forSession(session);
        assertEquals("token-1", response.idToken());
        assertEquals("gina", response.username());
    }
}
