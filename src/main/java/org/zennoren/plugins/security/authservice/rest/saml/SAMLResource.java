/*
 * Serves the SAML 2.0 service-provider endpoints: it starts SP-initiated login, consumes IdP
 * assertions at the assertion consumer service under both POST and Redirect bindings, and answers
 * single-logout requests sent by the IdP. Each request looks up the active auth service backend,
 * which must be of type "saml", and builds a SAMLConfig from it plus an optional team-sync config.
 * Message builders and validators are created per request from that config. Login wraps the IdP
 * response in a TypedBearerToken for the SessionCreator and redirects with a session cookie or an
 * encoded failure cause. Logout parses and validates the LogoutRequest, stops the user's matching
 * Shiro sessions, and answers the IdP by redirect or by an auto-submitting HTML form.
 */
package org.zennoren.plugins.security.authservice.rest.saml;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import jakarta.annotation.Nullable;
import jakarta.inject.Inject;
import jakarta.inject.Named;
import jakarta.ws.rs.FormParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.ServiceUnavailableException;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.core.CacheControl;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.NewCookie;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.UriBuilder;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.time.ZoneOffset;
import java.util.Base64;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.SetUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.mgt.DefaultSecurityManager;
import org.apache.shiro.session.ExpiredSessionException;
import org.apache.shiro.session.mgt.DefaultSessionKey;
import org.apache.shiro.subject.Subject;
import org.glassfish.grizzly.http.server.Request;
import org.zennoren.plugins.security.authservice.backend.saml.OpenSAMLParser;
import org.zennoren.plugins.security.authservice.backend.saml.SAMLAuthServiceBackendConfig;
import org.zennoren.plugins.security.authservice.backend.saml.SAMLAuthnRequestDTO;
import org.zennoren.plugins.security.authservice.backend.saml.SAMLAuthnRequestService;
import org.zennoren.plugins.security.authservice.backend.saml.SAMLBinding;
import org.zennoren.plugins.security.authservice.backend.saml.SAMLConfig;
import org.zennoren.plugins.security.authservice.backend.saml.SAMLException;
import org.zennoren.plugins.security.authservice.backend.saml.SAMLMessageBuilder;
import org.zennoren.plugins.security.authservice.backend.saml.SAMLMetadataRefresher;
import org.zennoren.plugins.security.authservice.backend.saml.SAMLTeamSyncBackendConfig;
import org.zennoren.plugins.security.authservice.backend.saml.SAMLValidationResult;
import org.zennoren.plugins.security.authservice.backend.saml.SAMLValidator;
import org.zennoren.plugins.security.teams.sync.DBTeamSyncBackendsService;
import org.zennoren.security.authservice.AuthServiceBackend;
import org.zennoren.security.authservice.AuthServiceBackendDTO;
import org.zennoren.security.authservice.DBAuthServiceBackendService;
import org.zennoren.security.authservice.GlobalAuthServiceConfig;
import org.graylog2.audit.AuditActor;
import org.graylog2.audit.AuditEventSender;
import org.graylog2.audit.jersey.NoAuditEvent;
import org.graylog2.plugin.database.users.User;
import org.graylog2.plugin.system.NodeId;
import org.graylog2.rest.RestTools;
import org.graylog2.rest.models.system.sessions.responses.DefaultSessionResponseFactory;
import org.graylog2.rest.resources.system.CookieFactory;
import org.graylog2.security.MongoDBSessionService;
import org.graylog2.shared.rest.NonApiResource;
import org.graylog2.shared.rest.SkipCSRFProtection;
import org.graylog2.shared.rest.resources.RestResource;
import org.graylog2.shared.security.AuthenticationServiceUnavailableException;
import org.graylog2.shared.security.SessionCreator;
import org.graylog2.shared.security.ShiroSecurityContext;
import org.graylog2.shared.security.TypedBearerToken;
import org.graylog2.utilities.IpSubnet;
import org.opensaml.core.xml.schema.XSString;
import org.opensaml.saml.saml2.core.LogoutRequest;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The resource is marked as a non-API resource with PREFIX as its prefix. All its SAML responses
 * except the early 400 replies pass through withCommonSamlHeaders.
 */
@Path("/saml")
@Api("SAML")
@NonApiResource(prefix = SAMLResource.PREFIX)
public class SAMLResource extends RestResource {
    public static final String PREFIX = "/sso";
    private static final Logger LOG = LoggerFactory.getLogger(SAMLResource.class);
    /**
     * Query parameter added to the redirect target after a failed login; its value is a
     * SAMLFailureCause serialized to JSON and then Base64 encoded by authnFailureRedirect.
     */
    private static final String FAILURE_CAUSE_QUERY_PARAM_NAME = "_saml_login_error_";

    private final SessionCreator sessionCreator;
    private final NodeId nodeId;
    private final DefaultSessionResponseFactory sessionResponseFactory;
    private final CookieFactory cookieFactory;
    private final GlobalAuthServiceConfig globalAuthServiceConfig;
    private final DBAuthServiceBackendService dbAuthServiceBackendService;
    private final DBTeamSyncBackendsService dbTeamSyncBackendsService;
    private final SAMLConfig.Factory samlConfigFactory;
    private final SAMLMessageBuilder.Factory samlMessageBuilderFactory;
    private final SAMLAuthnRequestService samlAuthnRequestService;
    private final SAMLMetadataRefresher samlMetadataRefresher;
    private final Clock clock;
    private final DefaultSecurityManager securityManager;
    private final SAMLValidator.Factory samlValidatorFactory;
    private final ObjectMapper objectMapper;
    private final AuditEventSender auditEventSender;
    private final MongoDBSessionService sessionService;
    /**
     * Passed with the Grizzly request to RestTools to work out the client address that is handed
     * to the SessionCreator at login.
     */
    private final Set<IpSubnet> trustedSubnets;
    private final Request grizzlyRequest;


    @Inject
    public SAMLResource(SessionCreator sessionCreator,
                        NodeId nodeId,
                        DefaultSessionResponseFactory sessionResponseFactory,
                        CookieFactory cookieFactory,
                        GlobalAuthServiceConfig globalAuthServiceConfig,
                        DBAuthServiceBackendService dbAuthServiceBackendService,
                        DBTeamSyncBackendsService dbTeamSyncBackendsService,
                        SAMLConfig.Factory samlConfigFactory,
                        SAMLMessageBuilder.Factory samlMessageBuilderFactory,
                        SAMLAuthnRequestService samlAuthnRequestService,
                        SAMLMetadataRefresher samlMetadataRefresher,
                        Clock clock,
                        DefaultSecurityManager securityManager,
                        SAMLValidator.Factory samlValidatorFactory,
                        ObjectMapper objectMapper,
                        AuditEventSender auditEventSender,
                        MongoDBSessionService sessionService,
                        @Named("trusted_proxies") Set<IpSubnet> trustedSubnets,
                        @Context Request grizzlyRequest) {
        this.sessionCreator = sessionCreator;
        this.nodeId = nodeId;
        this.sessionResponseFactory = sessionResponseFactory;
        this.cookieFactory = cookieFactory;
        this.globalAuthServiceConfig = globalAuthServiceConfig;
        this.dbAuthServiceBackendService = dbAuthServiceBackendService;
        this.dbTeamSyncBackendsService = dbTeamSyncBackendsService;
        this.samlConfigFactory = samlConfigFactory;
        this.samlMessageBuilderFactory = samlMessageBuilderFactory;
        this.samlAuthnRequestService = samlAuthnRequestService;
        this.samlMetadataRefresher = samlMetadataRefresher;
        this.clock = clock;
        this.securityManager = securityManager;
        this.samlValidatorFactory = samlValidatorFactory;
        this.objectMapper = objectMapper;
        this.auditEventSender = auditEventSender;
        this.sessionService = sessionService;
        this.trustedSubnets = trustedSubnets;
        this.grizzlyRequest = grizzlyRequest;
    }

    @POST
    @NoAuditEvent("The SessionCreator will log an audit event for the login attempt.")
    @SkipCSRFProtection("We must skip CSRF protection because the IdP submits an HTML form directly to this resource.")
    @ApiOperation(value = "SAML Assertion Consumer Service (POST binding)")
    @Path("/acs")
    public Response postACS(@FormParam("SAMLResponse") String samlResponse,
                            @FormParam("RelayState") String relayState,
                            @Context ContainerRequestContext requestContext) {
        // TODO: Refactor this method to share code with getACS.
        if (StringUtils.isBlank(samlResponse)) {
            // The blank check comes before any config lookup, so a missing SAMLResponse gets a 400
            // even when no SAML backend is active.
            return Response.status(Response.Status.BAD_REQUEST).entity("Missing SAMLResponse parameter").build();
        }

        // For the POST binding the token carries the form value as received. The "saml-post" type
        // tag distinguishes it from the token that getACS builds from the whole request URI.
        final var authToken = new TypedBearerToken(samlResponse, AuditActor.system(nodeId), "saml-post");
        // getActiveSamlConfig throws ServiceUnavailableException, which becomes a 503, when no
        // active SAML backend exists.
        final var spBaseUri = getActiveSamlConfig().spBaseUrl();
        return doAuthenticate(spBaseUri, relayState, requestContext, authToken);
    }

    @GET
    @ApiOperation(value = "SAML Assertion Consumer Service (Redirect binding)")
    @Path("/acs")
    public Response getACS(@QueryParam("SAMLResponse") String samlResponse,
                           @QueryParam("RelayState") String relayState,
                           @Context ContainerRequestContext requestContext) {
        // TODO: Refactor this method to share code with postACS.
        if (StringUtils.isBlank(samlResponse)) {
            return Response.status(Response.Status.BAD_REQUEST).entity("Missing SAMLResponse parameter").build();
        }

        // For the Redirect binding the full request URI is passed instead of the parameter alone,
        // because that binding signs the query string (SAMLResponse, RelayState, SigAlg) rather
        // than the XML, so the validator needs all of it.
        final var uri = requestContext.getUriInfo().getRequestUri().toString();
        final var authToken = new TypedBearerToken(uri, AuditActor.system(nodeId), "saml-redirect");
        final var spBaseUri = getActiveSamlConfig().spBaseUrl();
        return doAuthenticate(spBaseUri, relayState, requestContext, authToken);
    }

    /**
     * Shared tail of both ACS methods. It logs out any already-authenticated subject, logs in with
     * the token, and answers with a 303 to the relay-state target. On failure it redirects to the
     * same target with a failure cause attached instead of returning an error status.
     */
    private Response doAuthenticate(URI spBaseUri, String relayState, ContainerRequestContext requestContext, TypedBearerToken authToken) {
        // Re-authentication always starts from a logged-out subject, so the new assertion gets a
        // fresh session instead of continuing the previous user's one.
        authenticatedRequestSubject(requestContext)
                .ifPresent(subject -> {
                    final var currentUserName = Optional.ofNullable(getCurrentUser()).map(User::getName).orElse("unknown");
                    // Read before logout() because logout removes the session. The session-delete
                    // audit event is sent only when a session actually existed.
                    final var withSession = subject.getSession(false) != null;
                    AuthServiceBackend.log.info("User \"{}\" is already authenticated, logging out before re-authenticating.", currentUserName);
                    subject.logout();
                    if (withSession) {
                        auditEventSender.success(AuditActor.user(currentUserName), "server:session:delete");
                    }
                });

        final var host = RestTools.getRemoteAddrFromRequest(grizzlyRequest, trustedSubnets);
        // Computed before the login attempt, so success and both failure paths send the browser to
        // the same relay-state target.
        final var redirectTarget = acsRedirectURI(spBaseUri, relayState);
        final Optional<NewCookie> cookie;
        try {
            // The null first argument means no existing session ID is passed to login. An empty
            // Optional from login means authentication was rejected and leads to the 401 cause
            // below.
            cookie = sessionCreator.login(null, host, authToken)
                    .map(sessionResponseFactory::forSession)
                    .map(sessionResponse -> cookieFactory.createAuthenticationCookie(sessionResponse, requestContext));
        } catch (AuthenticationServiceUnavailableException e) {
            AuthServiceBackend.log.warn("Authentication service unavailable", e);
            return authnFailureRedirect(redirectTarget, new SAMLFailureCause("The authentication service is currently unavailable. Please try again later.", Response.Status.SERVICE_UNAVAILABLE.getStatusCode()));
        }
        if (cookie.isEmpty()) {
            // For example, a rejected assertion redirects to the target with a cause whose message
            // is "Authentication failed." and whose status is 401.
            return authnFailureRedirect(redirectTarget, new SAMLFailureCause("Authentication failed.", Response.Status.UNAUTHORIZED.getStatusCode()));
        }

        // 303 See Other makes the browser follow with a GET even though the IdP delivered the
        // response by POST.
        return withCommonSamlHeaders(Response.seeOther(redirectTarget).cookie(cookie.get())).build();
    }

    @GET
    @ApiOperation(value = "Initiate SP-initiated SAML login flow")
    @Path("/login")
    public Response initiateLogin(@QueryParam("relayState") @Nullable String relayState,
                                  @Context ContainerRequestContext requestContext) {
        // This is the only path that refreshes IdP metadata; the ACS and logout endpoints build
        // their config from the stored backend config.
        final var samlBackend = getActiveSamlBackendDTO();
        final var teamSyncBackend = getActiveSamlTeamSyncBackend(samlBackend);
        final var samlConfig = getSamlConfigWithRefresh(samlBackend, teamSyncBackend);
        final var messageBuilder = samlMessageBuilderFactory.create(samlConfig);

        // Checked after the backend and config are built, so a missing SAML backend still yields
        // 503 for a user who is already logged in.
        if (authenticatedRequestSubject(requestContext).isPresent()) {
            // The request is already authenticated, we can skip the SAML login flow and redirect
            // to the SP base URL immediately.
            final var spBaseUri = getActiveSamlConfig().spBaseUrl();
            return withCommonSamlHeaders(Response.status(Response.Status.FOUND).location(spBaseUri)).build();
        }

        // The Redirect binding wins when the IdP configures both an SSO Redirect URL and a POST
        // URL.
        if (samlConfig.idpSSOServiceRedirectBindingURL().isPresent()) {
            final var redirect = messageBuilder.buildAuthnRedirectRequest(relayState);
            // The AuthnRequest ID is stored with the backend ID and a UTC timestamp so that a
            // later response's InResponseTo can be matched to a request this node issued.
            storeAuthnRequestForResponseMatching(samlBackend, redirect.requestId());

            return withCommonSamlHeaders(Response.status(Response.Status.FOUND).location(redirect.location())).build();
        }

        if (samlConfig.idpSSOServicePOSTBindingURL().isPresent()) {
            final var post = messageBuilder.buildAuthnPostRequest();
            storeAuthnRequestForResponseMatching(samlBackend, post.requestId());

            // With the POST binding the relay state travels as a hidden form field. With the
            // Redirect binding it goes to buildAuthnRedirectRequest and ends up in the location
            // URL.
            return postResponseBuilder("SAMLRequest", post.authnRequest(), relayState, samlConfig.idpSSOServicePOSTBindingURL().get()).build();
        }

        // Reached only when the IdP has neither SSO binding URL configured, which produces a 500.
        throw new InternalServerErrorException("Neither redirect nor POST binding URL is configured for the SAML IdP");
    }

    /**
     * When refresh is enabled the refresher gets the backend ID and the stored config and returns
     * the config to use, which may hold newer IdP metadata. When it is DISABLED the stored config
     * is used as is.
     */
    private SAMLConfig getSamlConfigWithRefresh(AuthServiceBackendDTO samlBackend, SAMLTeamSyncBackendConfig teamSyncBackend) {
        final var samlBackendConfig = (SAMLAuthServiceBackendConfig) samlBackend.config();
        if (samlBackendConfig.idpMetadataRefresh() == SAMLAuthServiceBackendConfig.MetadataRefresh.DISABLED) {
            return samlConfigFactory.create(samlBackendConfig, teamSyncBackend);
        }
        final SAMLAuthServiceBackendConfig updatedConfig = samlMetadataRefresher.refresh(samlBackend.id(), samlBackendConfig);
        return samlConfigFactory.create(updatedConfig, teamSyncBackend);
    }

    /**
     * Despite its name, the second parameter holds the AuthnRequest ID from either binding.
     */
    private void storeAuthnRequestForResponseMatching(AuthServiceBackendDTO samlBackend, String post) {
        samlAuthnRequestService.create(SAMLAuthnRequestDTO.builder()
                .authBackendId(samlBackend.id())
                .requestId(post)
                .createdAt(clock.instant().atZone(ZoneOffset.UTC))
                .build()
        );
    }

    @POST
    @NoAuditEvent("Audit event for successful logout will be logged explicitly after performing the logout.")
    @SkipCSRFProtection("We must skip CSRF protection because the IdP submits an HTML form directly to this resource.")
    @ApiOperation(value = "SAML Single Logout Service (POST binding)")
    @Path("/logout")
    public Response postLogout(@FormParam("SAMLRequest") String samlRequest,
                               @FormParam("RelayState") @Nullable String relayState,
                               @Context ContainerRequestContext requestContext) {
        if (StringUtils.isBlank(samlRequest)) {
            // A blank SAMLRequest gets a plain 400 without any SAML LogoutResponse, since no
            // request ID or config has been read yet.
            return Response.status(Response.Status.BAD_REQUEST).entity("Missing SAMLRequest parameter").build();
        }
        return doLogout(samlRequest, SAMLBinding.POST, relayState, requestContext);
    }

    @GET
    @ApiOperation(value = "SAML Single Logout Service (Redirect binding)")
    @Path("/logout")
    public Response getLogout(@QueryParam("SAMLRequest") String samlRequest,
                              @QueryParam("RelayState") String relayState,
                              @Context ContainerRequestContext requestContext) {
        if (StringUtils.isBlank(samlRequest)) {
            return Response.status(Response.Status.BAD_REQUEST).entity("Missing SAMLRequest parameter").build();
        }
        // As in getACS, the Redirect binding passes the full request URI so the signed query
        // string can be checked.
        var requestURI = requestContext.getUriInfo().getRequestUri().toString();
        return doLogout(requestURI, SAMLBinding.REDIRECT, relayState, requestContext);
    }

    /**
     * Steps run in a fixed order: parse, require a NameID, find the user, validate, stop sessions.
     * Each failure answers the IdP with a LogoutResponse carrying a SAML status code instead of an
     * HTTP error. Failures before validation use the Requester status and later ones use
     * Responder.
     */
    private Response doLogout(String samlRequest, final SAMLBinding samlBinding,
                              @Nullable String relayState,
                              @Context ContainerRequestContext requestContext) {
        final var samlConfig = getActiveSamlConfig();
        final var validator = samlValidatorFactory.create(samlConfig);
        final var messageBuilder = samlMessageBuilderFactory.create(samlConfig);

        final LogoutRequest logoutRequest;

        // Parse the logout request
        try {
            // On a parse failure the request ID is unknown, so the LogoutResponse is built with a
            // null InResponseTo.
            logoutRequest = OpenSAMLParser.parseEncodedParam("SAMLRequest", samlRequest, LogoutRequest.class, samlBinding);
        } catch (SAMLException e) {
            LOG.warn("Failed to parse logout request.", e);
            return logoutResponseBuilder(messageBuilder, samlConfig, "urn:oasis:names:tc:SAML:2.0:status:Requester", null, relayState).build();
        }

        // defaultString turns a missing ID into an empty string rather than null.
        final String requestId = StringUtils.defaultString(logoutRequest.getID());

        // Get UID from logout request
        final String authServiceUid = Optional.ofNullable(logoutRequest.getNameID()).map(XSString::getValue).orElse(null);
        // The NameID is read null-safely above, so both a missing NameID and a blank value end
        // here.
        if (StringUtils.isBlank(authServiceUid)) {
            LOG.warn("LogoutResponse doesn't contain required \"NameId\".");
            return logoutResponseBuilder(messageBuilder, samlConfig, "urn:oasis:names:tc:SAML:2.0:status:Requester", requestId, relayState).build();
        }
        // Users are looked up by their auth service UID in Base64 form, so the NameID is UTF-8
        // encoded and Base64 encoded first; for example "alice" becomes "YWxpY2U=".
        var base64AuthServiceUid = Base64.getEncoder().encodeToString(authServiceUid.getBytes(StandardCharsets.UTF_8));

        // Fetch related user
        Optional<User> optionalUser = userService.loadByAuthServiceUid(base64AuthServiceUid);
        // An unknown user is answered before signature validation runs.
        if (optionalUser.isEmpty()) {
            LOG.warn("Logout request for unknown user with authServiceUid: {}", authServiceUid);
            return logoutResponseBuilder(messageBuilder, samlConfig, "urn:oasis:names:tc:SAML:2.0:status:Requester", requestId, relayState).build();
        }

        // Validate logout request
        SAMLValidationResult validationResult;
        // The POST binding validates the signature inside the XML, while the Redirect binding
        // needs the raw request URI because its signature covers the query parameters.
        validationResult = switch (samlBinding) {
            // Validation depends on the binding type
            case POST -> validator.validateLogoutPostRequest(logoutRequest);
            case REDIRECT -> validator.validateLogoutRedirectRequest(logoutRequest, requestContext.getUriInfo().getRequestUri());
        };
        if (!validationResult.isValid()) {
            LOG.warn("Logout request validation failed: {}", validationResult.message());
            return logoutResponseBuilder(messageBuilder, samlConfig, "urn:oasis:names:tc:SAML:2.0:status:Responder", requestId, relayState).build();
        }

        // Get related sessions from subject and stop the sessions
        Set<String> logoutSessionIndexes = logoutRequest.getSessionIndexes().stream().map(XSString::getValue).collect(Collectors.toSet());
        var user = optionalUser.get();
        // The audit event is sent only after every targeted session has been stopped. Any
        // exception from either step turns into a Responder status, and the auth cookie is then
        // left in place.
        try {
            stopSessions(user, logoutSessionIndexes);
            auditEventSender.success(AuditActor.user(user.getName()), "server:session:delete");
        } catch (Exception e) {
            LOG.warn("Stopping sessions for user {} failed", user.getId(), e);
            return logoutResponseBuilder(messageBuilder, samlConfig, "urn:oasis:names:tc:SAML:2.0:status:Responder", requestId, relayState).build();
        }

        // Only the success response also clears the authentication cookie in the browser that
        // carried this front-channel logout.
        return logoutResponseBuilder(messageBuilder, samlConfig, "urn:oasis:names:tc:SAML:2.0:status:Success", requestId, relayState)
                .cookie(cookieFactory.deleteAuthenticationCookie(requestContext))
                .build();
    }

    /**
     * Loads every stored session and keeps those whose user-ID attribute equals this user's ID.
     * With no session indexes in the request, all of the user's sessions are stopped. Otherwise
     * only sessions whose "saml-session-indexes" attribute shares at least one index are stopped.
     * For example, request indexes {s1} stop a session tracking {s1, s2} but not one tracking
     * {s3}. The stream is lazy, so the filters run inside forEach.
     */
    private void stopSessions(User user, Set<String> logoutSessionIndexes) {
        var sessionsOfUser = sessionService.loadAll().stream().filter(mongoDbSession -> mongoDbSession.getUserIdAttribute().equals(Optional.of(user.getId())));
        // Only stop sessions that were tracking the given sessionIndex
        var sessionsToTerminate = logoutSessionIndexes.isEmpty() ? sessionsOfUser : sessionsOfUser.filter(s -> {
            // Sessions without the attribute default to an empty set and so never match when the
            // request names indexes.
            Set<String> trackedSessionIndexes = (Set<String>) s.getAttributes().getOrDefault("saml-session-indexes", Set.of());
            return !SetUtils.intersection(logoutSessionIndexes, trackedSessionIndexes).isEmpty();
        });

        sessionsToTerminate.forEach(mongoDbSession -> {
            // Stop the Shiro session for the benefit of any connected web UI components.
            try {
                // Sessions are stopped through the Shiro security manager rather than deleted from
                // the store directly. A null lookup result is skipped.
                final var session = securityManager.getSession(new DefaultSessionKey(mongoDbSession.getSessionId()));
                if (session != null) {
                    session.stop();
                }
            } catch (ExpiredSessionException ignored) {
                // if the session is already expired, we don't need to stop the shiro session
            }
        });
    }

    /**
     * Builds the IdP-bound LogoutResponse for every outcome of doLogout. The Redirect binding is
     * preferred and carries the relay state in the location; the POST binding uses the
     * auto-submitting form. When neither logout URL is configured this throws a 500, and that
     * applies even on the error paths of doLogout.
     */
    private Response.ResponseBuilder logoutResponseBuilder(final SAMLMessageBuilder messageBuilder,
                                                           final SAMLConfig config,
                                                           final String statusCode,
                                                           @Nullable final String inResponseTo,
                                                           @Nullable final String relayState) {
        if (config.idpLogoutServiceRedirectBindingURL().isPresent()) {
            final var location = messageBuilder.buildLogoutRedirectResponse(statusCode, inResponseTo, relayState);
            return withCommonSamlHeaders(Response.status(Response.Status.FOUND).location(location));
        }
        if (config.idpLogoutServicePOSTBindingURL().isPresent()) {
            final var body = messageBuilder.buildLogoutPostResponse(statusCode, inResponseTo);
            return postResponseBuilder("SAMLResponse", body, relayState, config.idpLogoutServicePOSTBindingURL().get());
        }
        throw new InternalServerErrorException("Neither redirect nor POST binding URL is configured for the SAML IdP");

    }

    /**
     * Returns a 200 HTML page whose form posts one SAML parameter plus RelayState to targetURL as
     * soon as the page loads. A noscript block offers a submit button when scripts are off.
     */
    private Response.ResponseBuilder postResponseBuilder(final String paramName, final String paramValue, @Nullable final String relayState, final URI targetURL) {
        // TODO: We should not auto-submit the form, but leave it to the user to click a button.
        //       We don't control the IdP, so we should not trust it and ask for user consent, for
        //       example, by utilizing similar methods as the Content-Security-Policy directive
        //       "form-action".
        final var htmlForm = """
                <!DOCTYPE html>
                <html>
                <head>
                    <title>SAML 2.0 POST Binding</title>
                </head>
                <body onload="document.forms[0].submit()">
                    <form action="%s" method="post">
                        <input type="hidden" name="%s" value="%s" />
                        <input type="hidden" name="RelayState" value="%s" />
                        <noscript>
                            <p>JavaScript is disabled. Click the button below to continue.</p>
                            <button type="submit">Submit</button>
                        </noscript>
                    </form>
                </body>
                </html>
                """;

        // The placeholders are filled in order: form action, parameter name, parameter value,
        // relay state. The action, the value and the relay state are HTML-escaped. escapeHtml
        // returns null for a null relay state, and defaultString turns that into an empty field
        // value. The parameter name is inserted unescaped and is always one of the constants
        // passed by the callers here.
        final var html = org.graylog2.shared.utilities.StringUtils.f(htmlForm,
                StringEscapeUtils.escapeHtml(targetURL.toString()),
                paramName,
                StringEscapeUtils.escapeHtml(paramValue),
                StringUtils.defaultString(StringEscapeUtils.escapeHtml(relayState)));

        return withCommonSamlHeaders(Response.ok()
                .type(MediaType.TEXT_HTML_TYPE)
                .entity(html));
    }

    /**
     * The global config's active backend must have type "saml" and must still exist in the
     * database. Otherwise the request fails with 503.
     */
    private AuthServiceBackendDTO getActiveSamlBackendDTO() {
        return this.globalAuthServiceConfig.getActiveBackend()
                .filter(backend -> backend.backendType().equals("saml"))
                .flatMap(backend -> dbAuthServiceBackendService.get(backend.backendId()))
                .orElseThrow(() -> new ServiceUnavailableException("No active SAML authentication service configured"));
    }

    private SAMLTeamSyncBackendConfig getActiveSamlTeamSyncBackend(AuthServiceBackendDTO samlBackend) {
        // Returns an empty fallback config instead of an absent optional when no TeamSync backend exists.
        return dbTeamSyncBackendsService.getForAuthService(samlBackend)
                // This is not nice, as the type of the TeamSync backend is stored both in the type and the
                // object config of the TeamSyncBackendDTO. With that cast we assume that their types match.
                .map(tsb -> (SAMLTeamSyncBackendConfig) tsb.config())
                .orElse(SAMLTeamSyncBackendConfig.empty());
    }

    /**
     * Builds the config from the stored backend config without a metadata refresh, unlike
     * getSamlConfigWithRefresh.
     */
    private SAMLConfig getActiveSamlConfig() {
        final var samlBackendDTO = getActiveSamlBackendDTO();
        final var teamSyncBackendDTO = getActiveSamlTeamSyncBackend(samlBackendDTO);
        return samlConfigFactory.create((SAMLAuthServiceBackendConfig) samlBackendDTO.config(), teamSyncBackendDTO);
    }

    /**
     * Turns the relay state into a target under spBaseUri and accepts only relative references.
     * The leading slash is removed so resolve keeps the base path: with a base path of /app/,
     * relay state /search becomes search and resolves to /app/search. A null relay state becomes
     * an empty string before parsing.
     */
    private URI acsRedirectURI(URI spBaseUri, @Nullable String relayState) {
        // Prevent NPE when trying to resolve a relative URI with a null string
        var redirectTarget = StringUtils.defaultString(StringUtils.removeStart(relayState, "/"));

        final URI uri;
        try {
            uri = new URI(StringUtils.defaultString(redirectTarget));
        } catch (URISyntaxException e) {
            // An unparseable relay state falls back to the SP base URI. When the login failed, the
            // failure cause is still added to that URI by authnFailureRedirect.
            LOG.warn("Cannot parse relay state URI: \"{}\". Ignoring relay state.", relayState, e);
            // Redirect to the login page without the failure cause in the query parameter
            return spBaseUri;
        }

        // We only allow relative URLs for now
        if (uri.isAbsolute() || uri.getRawAuthority() != null) {
            // Any value with a scheme or an authority component is rejected in the same way and
            // replaced by the SP base URI.
            LOG.warn("ACS response contains absolute relay state URI: \"{}\". Only relative URLs are supported. Ignoring relay state.", relayState);
            // Redirect to the login page without the failure cause in the query parameter
            return spBaseUri;
        }

        return spBaseUri.resolve(uri);
    }

    /**
     * The cause is serialized to JSON bytes and Base64 encoded, then added as a query parameter to
     * the target, and the browser is sent there with a 303. A serialization failure becomes a 500
     * instead of a redirect.
     */
    private Response authnFailureRedirect(URI redirectTarget, SAMLFailureCause cause) {
        try {
            final var serializedCause = Base64.getEncoder().encodeToString(objectMapper.writeValueAsBytes(cause));
            final var uriWithCause = UriBuilder.fromUri(redirectTarget)
                    .queryParam(FAILURE_CAUSE_QUERY_PARAM_NAME, serializedCause)
                    .build();
            return withCommonSamlHeaders(Response.seeOther(uriWithCause)).build();
        } catch (JsonProcessingException e) {
            throw new InternalServerErrorException("Failed to serialize SAML failure cause", e);
        }
    }

    private Response.ResponseBuilder withCommonSamlHeaders(final Response.ResponseBuilder builder) {
        final var cacheControl = new CacheControl();
        cacheControl.setNoCache(true);
        cacheControl.setNoStore(true);
        return builder
                .cacheControl(cacheControl)
                .header("Pragma", "no-cache");
    }

    /**
     * Expects the request's security context to be a ShiroSecurityContext. loginSubject runs
     * before getSubject so the subject reflects the request's own credentials. An
     * AuthenticationException from it counts as not logged in, and a subject that is present but
     * unauthenticated is filtered out.
     */
    private Optional<Subject> authenticatedRequestSubject(ContainerRequestContext requestContext) {
        try {
            ((ShiroSecurityContext) requestContext.getSecurityContext()).loginSubject();
            return Optional.ofNullable(getSubject())
                    .filter(Subject::isAuthenticated);
        } catch (AuthenticationException e) {
            return Optional.empty();
        }
    }
}
