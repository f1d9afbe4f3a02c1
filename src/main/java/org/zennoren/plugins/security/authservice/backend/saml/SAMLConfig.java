/*
 * Holds a SAML backend's settings in the form the SAML endpoints use, built by the nested factory
 * from a stored backend config, its IdP metadata and a team sync config. The factory fixes this
 * server's external base URI once, when it is constructed, and derives the assertion consumer URL
 * from it for every config it creates. The IdP endpoint strings become optional URIs, which are
 * empty when the string is missing or blank.
 */
package org.zennoren.plugins.security.authservice.backend.saml;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.net.URI;
import java.time.Duration;
import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * A SAML backend's settings as the SAML endpoints use them, with this server's assertion consumer URL.
 */
public record SAMLConfig(String spEntityId, URI spBaseUrl, URI acsUrl, List<SAMLCredential> spCredentials,
                         Duration spMaxAuthnRequestAge, String idpEntityId, List<String> idpCertificates,
                         Optional<URI> idpSSOServiceRedirectBindingURL, Optional<URI> idpSSOServicePOSTBindingURL,
                         Optional<URI> idpLogoutServiceRedirectBindingURL, Optional<URI> idpLogoutServicePOSTBindingURL,
                         Set<String> allowedGroups, Set<String> emailAttributeNames, Set<String> userNameAttributeNames,
                         Set<String> firstNameAttributeNames, Set<String> lastNameAttributeNames, Set<String> fullNameAttributeNames,
                         Set<String> groupAttributeNames, SAMLTeamSyncBackendConfig teamSync) {
    /**
     * Created once by injection, so every SAMLConfig it creates shares the same external base URI
     * and therefore the same ACS URL.
     */
    public static class Factory {
        private final URI externalUri;

        @Inject
        public Factory(@Named("http_external_uri") String httpExternalUri, @Named("http_bind_address") String bindAddress,
                       @Named("http_port") int port) {
            this.externalUri = URI.create(httpExternalUri.isBlank() ? "http://" + bindAddress + ":" + port + "/" : httpExternalUri);
        }

        public SAMLConfig create(SAMLAuthServiceBackendConfig config, SAMLTeamSyncBackendConfig teamSync) {
            final SAMLIdpMetadata idp = config.idpMetadata();
            // The ACS URL is resolved relative to the external URI, so its trailing slash matters:
            // a base path "/app/" gives "/app/sso/saml/acs", while "/app" replaces its last
            // segment and gives "/sso/saml/acs". A malformed spBaseUrl makes URI.create throw
            // here.
            return new SAMLConfig(config.spEntityId(), URI.create(config.spBaseUrl()), externalUri.resolve("sso/saml/acs"),
                    config.spCredentials(), config.spMaxAuthnRequestAge(), idp.entityId(), idp.certificates(),
                    uri(idp.ssoRedirectBindingUrl()), uri(idp.ssoPostBindingUrl()), uri(idp.sloRedirectBindingUrl()), uri(idp.sloPostBindingUrl()),
                    config.allowedGroups(), config.emailAttributeNames(), config.userNameAttributeNames(), config.firstNameAttributeNames(),
                    config.lastNameAttributeNames(), config.fullNameAttributeNames(), config.groupAttributeNames(), teamSync);
        }

        /**
         * Null or blank gives an empty Optional; any other string goes through URI.create, which
         * throws IllegalArgumentException when the URL is malformed.
         */
        private static Optional<URI> uri(String url) {
            return Optional.ofNullable(url).filter(u -> !u.isBlank()).map(URI::create);
        }
    }
}
