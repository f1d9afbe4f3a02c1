/*
 * Turns a metadata URL into SAMLIdpMetadata. It checks that the URL is HTTP(S), fetches it with
 * GET under 10-second timeouts, parses the body as an EntityDescriptor through OpenSAMLParser, and
 * extracts the SAML 2.0 IdP descriptor. Every failure along that path surfaces as an
 * IllegalArgumentException whose message names the URL, so callers need to catch only one
 * exception type. One HttpClient is shared by all calls on an instance.
 */
package org.zennoren.plugins.security.authservice.backend.saml;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.opensaml.saml.common.xml.SAMLConstants;
import org.opensaml.saml.saml2.metadata.EntityDescriptor;
import org.opensaml.saml.saml2.metadata.Endpoint;
import org.opensaml.saml.saml2.metadata.IDPSSODescriptor;
import org.opensaml.saml.saml2.metadata.KeyDescriptor;
import org.opensaml.security.credential.UsageType;
import org.opensaml.xmlsec.signature.X509Certificate;
import org.opensaml.xmlsec.signature.X509Data;

/**
 * Fetches an IdP's metadata over HTTP and reads its entity id, its endpoints per binding and its signing
 * certificates.
 */
public class SAMLMetadataReceiver {
    /**
     * This is the connect timeout only. The per-request timeout set in fetchIdpMetadata bounds
     * waiting for the response.
     */
    private final HttpClient httpClient = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

    /** A malformed or non-HTTP URL, or metadata that cannot be fetched or read, is an IllegalArgumentException. */
    public SAMLIdpMetadata fetchIdpMetadata(String url) {
        final URI uri;
        try {
            // The URISyntaxException is not kept as the cause; only the URL goes into the message.
            uri = new URI(url);
        } catch (Exception e) {
            throw new IllegalArgumentException("Malformed metadata URL: " + url);
        }
        // A relative URL has a null scheme, so it fails both comparisons and is rejected here too.
        if (!"http".equalsIgnoreCase(uri.getScheme()) && !"https".equalsIgnoreCase(uri.getScheme())) {
            throw new IllegalArgumentException("The metadata URL must be an HTTP(S) URL: " + url);
        }
        final byte[] body;
        try {
            final HttpResponse<byte[]> response = httpClient.send(HttpRequest.newBuilder(uri).timeout(Duration.ofSeconds(10)).GET().build(),
                    HttpResponse.BodyHandlers.ofByteArray());
            // Only an exact 200 is accepted. The client keeps HttpClient's default of not
            // following redirects, so a 301 or 302 is rejected with its status.
            if (response.statusCode() != 200) {
                throw new IllegalArgumentException("Fetching the metadata answered HTTP " + response.statusCode());
            }
            body = response.body();
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalArgumentException("Unable to fetch the metadata from " + url + ": " + e.getMessage(), e);
        }
        try {
            // A root element other than EntityDescriptor fails the cast, and metadata without a
            // SAML 2.0 IdP descriptor fails inside read(). Both are caught and reported as
            // unreadable.
            return read((EntityDescriptor) OpenSAMLParser.unmarshall(body));
        } catch (Exception e) {
            throw new IllegalArgumentException("Unable to read the metadata from " + url + ": " + e.getMessage(), e);
        }
    }

    private static SAMLIdpMetadata read(EntityDescriptor entity) {
        final IDPSSODescriptor idp = entity.getIDPSSODescriptor(SAMLConstants.SAML20P_NS);
        final List<String> certificates = new ArrayList<>();
        for (KeyDescriptor key : idp.getKeyDescriptors()) {
            // A key with no use, or with an unspecified use, counts as a signing key.
            // Encryption-only keys are skipped.
            if (key.getUse() == null || key.getUse() == UsageType.SIGNING || key.getUse() == UsageType.UNSPECIFIED) {
                for (X509Data data : key.getKeyInfo().getX509Datas()) {
                    for (X509Certificate certificate : data.getX509Certificates()) {
                        // Whitespace is stripped from the Base64 value, which is then wrapped in
                        // armor as a single line. decodeCertificate passes that text through
                        // unchanged because it contains BEGIN.
                        certificates.add("-----BEGIN CERTIFICATE-----\n" + certificate.getValue().replaceAll("\\s", "") + "\n-----END CERTIFICATE-----\n");
                    }
                }
            }
        }
        // An endpoint missing for a binding becomes null here, and SAMLConfig.Factory later turns
        // that null into an empty Optional.
        return new SAMLIdpMetadata(entity.getEntityID(),
                location(idp.getSingleSignOnServices(), SAMLConstants.SAML2_REDIRECT_BINDING_URI).orElse(null),
                location(idp.getSingleSignOnServices(), SAMLConstants.SAML2_POST_BINDING_URI).orElse(null),
                location(idp.getSingleLogoutServices(), SAMLConstants.SAML2_REDIRECT_BINDING_URI).orElse(null),
                location(idp.getSingleLogoutServices(), SAMLConstants.SAML2_POST_BINDING_URI).orElse(null),
                certificates);
    }

    private static Optional<String> location(List<? extends Endpoint> endpoints, String binding) {
        // The first endpoint with a matching binding wins; any later ones are ignored.
        return endpoints.stream().filter(endpoint -> binding.equals(endpoint.getBinding())).map(Endpoint::getLocation).findFirst();
    }
}
