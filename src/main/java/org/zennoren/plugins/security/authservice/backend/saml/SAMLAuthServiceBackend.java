/*
 * Authenticates a user from a SAML response carried in a bearer token and provisions that user.
 * The token type selects a binding. A SAMLConfig is built from the backend's config and any team
 * sync config bound to it, and a response handler validates and reads the response. The user is
 * then provisioned and their teams are synced. An unknown token type, an unreadable response or an
 * empty handler result yields an empty Optional, while a team sync failure is only logged and does
 * not stop sign-in.
 */
package org.zennoren.plugins.security.authservice.backend.saml;

import com.google.inject.assistedinject.Assisted;

import jakarta.inject.Inject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.graylog2.shared.security.TypedBearerToken;
import org.zennoren.plugins.security.teams.sync.DBTeamSyncBackendsService;
import org.zennoren.plugins.security.teams.sync.TeamSyncBackendDTO;
import org.zennoren.security.authservice.AuthServiceBackend;
import org.zennoren.security.authservice.AuthServiceBackendDTO;
import org.zennoren.security.authservice.AuthenticationDetails;
import org.zennoren.security.authservice.ProvisionException;
import org.zennoren.security.authservice.ProvisionerService;
import org.zennoren.security.authservice.UserDetails;

/**
 * The SAML authentication service backend: reads the IdP's response from a "saml-post" or "saml-redirect" token,
 * provisions its user (auth service uid: the Base64 of the NameID) with the backend's default roles, syncs the user's
 * teams, and asks the session to keep the IdP's session indexes.
 */
public class SAMLAuthServiceBackend implements AuthServiceBackend {
    /**
     * Key under which the IdP's session indexes are returned in the authentication details map.
     */
    public static final String SESSION_INDEXES_ATTRIBUTE = "saml-session-indexes";

    private final AuthServiceBackendDTO backend;
    private final SAMLAuthnResponseHandler.Factory responseHandlerFactory;
    private final SAMLConfig.Factory configFactory;
    private final DBTeamSyncBackendsService teamSyncBackendsService;
    private final SAMLTeamSyncBackend.Factory teamSyncFactory;

    /**
     * Assisted factory: the DTO is given at call time and every other constructor argument is
     * injected.
     */
    public interface Factory extends AuthServiceBackend.Factory<SAMLAuthServiceBackend> {
        @Override
        SAMLAuthServiceBackend create(AuthServiceBackendDTO backend);
    }

    @Inject
    public SAMLAuthServiceBackend(@Assisted AuthServiceBackendDTO backend, SAMLAuthnResponseHandler.Factory responseHandlerFactory,
                                  SAMLConfig.Factory configFactory, DBTeamSyncBackendsService teamSyncBackendsService,
                                  SAMLTeamSyncBackend.Factory teamSyncFactory) {
        this.backend = backend;
        this.responseHandlerFactory = responseHandlerFactory;
        this.configFactory = configFactory;
        this.teamSyncBackendsService = teamSyncBackendsService;
        this.teamSyncFactory = teamSyncFactory;
    }

    @Override
    public String backendType() {
        return SAMLAuthServiceBackendConfig.TYPE_NAME;
    }

    @Override
    public String backendId() {
        return backend.id();
    }

    @Override
    public Optional<AuthenticationDetails> authenticateAndProvision(TypedBearerToken token, ProvisionerService provisionerService) {
        // Only the two SAML token types map to a binding; any other type gives null, which the
        // next check turns into an empty result.
        final SAMLBinding binding = switch (token.type()) {
            case "saml-post" -> SAMLBinding.POST;
            case "saml-redirect" -> SAMLBinding.REDIRECT;
            default -> null;
        };
        if (binding == null) {
            return Optional.empty();
        }
        // Team sync is optional. Without a sync backend, SAMLTeamSyncBackendConfig.empty() goes
        // into the config and no team sync runs later.
        final Optional<TeamSyncBackendDTO> teamSync = teamSyncBackendsService.getForAuthService(backend);
        // Both casts require the SAML config types; any other config type throws
        // ClassCastException here, outside the try below.
        final SAMLConfig config = configFactory.create((SAMLAuthServiceBackendConfig) backend.config(),
                teamSync.map(sync -> (SAMLTeamSyncBackendConfig) sync.config()).orElse(SAMLTeamSyncBackendConfig.empty()));
        final Optional<SAMLAuthDetails> details;
        try {
            // Creates a new handler for every response. SAMLException and IllegalArgumentException
            // are logged as warnings and become an empty result instead of propagating.
            details = responseHandlerFactory.create(backend.id(), config).handleResponse(token.token(), binding);
        } catch (SAMLException | IllegalArgumentException e) {
            log.warn("Unable to read the SAML response: {}", e.getMessage());
            return Optional.empty();
        }
        if (details.isEmpty()) {
            return Optional.empty();
        }
        final SAMLAuthDetails.SAMLUserDetails user = details.get().userDetails();
        // Uses the full name attribute when present. Otherwise it joins first and last names with
        // a space, skipping null or blank parts: first Ada with no last name gives Ada, and
        // neither gives an empty string, which becomes null below.
        final String fullName = user.fullName() != null ? user.fullName()
                : Stream.of(user.firstName(), user.lastName()).filter(name -> name != null && !name.isBlank()).collect(Collectors.joining(" "));
        // The uid is the Base64 of the NameID's UTF-8 bytes, so a NameID always maps to the same
        // uid; NameID ab gives YWI=. The username falls back to the NameID when no user name
        // attribute came, and the user gets the backend's default roles.
        final UserDetails provisioned = provisionerService.provision(new UserDetails(null, backendType(), backend.id(),
                Base64.getEncoder().encodeToString(user.nameId().getBytes(StandardCharsets.UTF_8)),
                user.userName() != null ? user.userName() : user.nameId(), user.email(), fullName.isBlank() ? null : fullName,
                backend.defaultRoles()));
        // Sync runs after provisioning so it works on the provisioned user. A ProvisionException
        // is logged and the login still succeeds.
        if (teamSync.isPresent()) {
            try {
                teamSyncFactory.create(backend, teamSync.get()).syncUser(provisioned, user.groups());
            } catch (ProvisionException e) {
                log.warn("Unable to sync the teams of user <{}>", provisioned.username(), e);
            }
        }
        // The session indexes are copied into a new HashSet before being placed in the immutable
        // Map.of.
        return Optional.of(new AuthenticationDetails(provisioned, Map.of(SESSION_INDEXES_ATTRIBUTE, new HashSet<>(details.get().sessionIndexes()))));
    }
}
