/*
 * Creates this service provider's outgoing SAML messages from one SAMLConfig: AuthnRequests to the
 * IdP's sign-in endpoint and LogoutResponses to its logout endpoint. Each message is built as
 * OpenSAML objects and marshalled to UTF-8 XML. For the POST binding that XML is Base64-encoded.
 * For the Redirect binding it is deflated, Base64-encoded and URL-encoded into a query, and that
 * query is signed with the first SP private key when any credential is configured. The public
 * methods throw NoSuchElementException when the config lacks the endpoint for the chosen binding.
 */
package org.zennoren.plugins.security.authservice.backend.saml;

import com.google.inject.assistedinject.Assisted;

import jakarta.inject.Inject;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.Signature;
import java.time.Instant;
import java.util.Base64;
import java.util.UUID;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import javax.annotation.Nullable;
import javax.xml.namespace.QName;

import net.shibboleth.utilities.java.support.xml.SerializeSupport;

import org.opensaml.core.xml.XMLObject;
import org.opensaml.core.xml.config.XMLObjectProviderRegistrySupport;
import org.opensaml.saml.common.SAMLVersion;
import org.opensaml.saml.common.xml.SAMLConstants;
import org.opensaml.saml.saml2.core.AuthnRequest;
import org.opensaml.saml.saml2.core.Issuer;
import org.opensaml.saml.saml2.core.LogoutResponse;
import org.opensaml.saml.saml2.core.NameIDPolicy;
import org.opensaml.saml.saml2.core.Status;
import org.opensaml.saml.saml2.core.StatusCode;

/**
 * Builds this service provider's SAML messages to the IdP: AuthnRequests and LogoutResponses, for the Redirect
 * binding (query signed with the SP key, where there is one) or the POST binding (Base64 XML).
 */
public class SAMLMessageBuilder {
    /**
     * This is the SigAlg value placed in the query. It must name the same algorithm as the JCA
     * "SHA256withRSA" signature used in redirect().
     */
    static final String SIG_ALG_RSA_SHA256 = "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256";

    private final SAMLConfig config;

    /**
     * An assisted-inject factory: the config is supplied per call, and the injector supplies
     * everything else.
     */
    public interface Factory {
        SAMLMessageBuilder create(SAMLConfig config);
    }

    /**
     * The request ID is returned so the caller can later match it against the InResponseTo of the
     * IdP's answer.
     */
    public record RedirectRequest(String requestId, URI location) {
    }

    /**
     * Holds the unsigned, Base64-encoded XML for a form field.
     */
    public record PostRequest(String requestId, String authnRequest) {
    }

    @Inject
    public SAMLMessageBuilder(@Assisted SAMLConfig config) {
        // Runs before any message is built, because build() and serialize() read OpenSAML's global
        // builder and marshaller registries.
        OpenSAMLParser.initialize();
        this.config = config;
    }

    public RedirectRequest buildAuthnRedirectRequest(@Nullable String relayState) {
        // orElseThrow fails when the IdP has no Redirect sign-in URL, so the get() on the next
        // line always finds a value.
        final AuthnRequest request = authnRequest(config.idpSSOServiceRedirectBindingURL().orElseThrow());
        return new RedirectRequest(request.getID(), redirect(config.idpSSOServiceRedirectBindingURL().get(), "SAMLRequest", request, relayState));
    }

    public PostRequest buildAuthnPostRequest() {
        final AuthnRequest request = authnRequest(config.idpSSOServicePOSTBindingURL().orElseThrow());
        // The POST form of the request is not signed.
        return new PostRequest(request.getID(), base64(request));
    }

    public URI buildLogoutRedirectResponse(String statusCode, @Nullable String inResponseTo, @Nullable String relayState) {
        final URI destination = config.idpLogoutServiceRedirectBindingURL().orElseThrow();
        return redirect(destination, "SAMLResponse", logoutResponse(destination, statusCode, inResponseTo), relayState);
    }

    public String buildLogoutPostResponse(String statusCode, @Nullable String inResponseTo) {
        return base64(logoutResponse(config.idpLogoutServicePOSTBindingURL().orElseThrow(), statusCode, inResponseTo));
    }

    private AuthnRequest authnRequest(URI destination) {
        final AuthnRequest request = build(AuthnRequest.DEFAULT_ELEMENT_NAME);
        request.setID(newId());
        request.setIssueInstant(Instant.now());
        request.setVersion(SAMLVersion.VERSION_20);
        request.setDestination(destination.toString());
        request.setAssertionConsumerServiceURL(config.acsUrl().toString());
        // Asks the IdP to answer at acsUrl with the POST binding, whichever binding carries this
        // request.
        request.setProtocolBinding(SAMLConstants.SAML2_POST_BINDING_URI);
        request.setIssuer(issuer());
        final NameIDPolicy policy = build(NameIDPolicy.DEFAULT_ELEMENT_NAME);
        // AllowCreate lets the IdP issue a new identifier for a user who has none yet for this SP.
        policy.setAllowCreate(true);
        request.setNameIDPolicy(policy);
        return request;
    }

    private LogoutResponse logoutResponse(URI destination, String statusCode, @Nullable String inResponseTo) {
        final LogoutResponse response = build(LogoutResponse.DEFAULT_ELEMENT_NAME);
        response.setID(newId());
        response.setIssueInstant(Instant.now());
        response.setVersion(SAMLVersion.VERSION_20);
        response.setDestination(destination.toString());
        response.setInResponseTo(inResponseTo);
        response.setIssuer(issuer());
        final StatusCode code = build(StatusCode.DEFAULT_ELEMENT_NAME);
        // statusCode is the caller's SAML status URI, set as given.
        code.setValue(statusCode);
        final Status status = build(Status.DEFAULT_ELEMENT_NAME);
        status.setStatusCode(code);
        response.setStatus(status);
        return response;
    }

    private Issuer issuer() {
        final Issuer issuer = build(Issuer.DEFAULT_ELEMENT_NAME);
        issuer.setValue(config.spEntityId());
        return issuer;
    }

    /** The destination with the message, the relay state and, with an SP key, the signature in its query. */
    private URI redirect(URI destination, String parameter, XMLObject message, @Nullable String relayState) {
        // The parameter order matters: the signature covers exactly the message, RelayState and
        // SigAlg pairs as URL-encoded, in this order. Signature is appended only after signing, so
        // it is not part of the signed string.
        String query = parameter + "=" + encode(Base64.getEncoder().encodeToString(deflate(serialize(message))));
        if (relayState != null) {
            query += "&RelayState=" + encode(relayState);
        }
        // Only the first credential's key is used, and it is decoded again on every call.
        if (!config.spCredentials().isEmpty()) {
            query += "&SigAlg=" + encode(SIG_ALG_RSA_SHA256);
            try {
                final Signature signature = Signature.getInstance("SHA256withRSA");
                signature.initSign(SAMLCredentialUtils.decodePrivateKey(config.spCredentials().get(0).privateKey()));
                signature.update(query.getBytes(StandardCharsets.UTF_8));
                query += "&Signature=" + encode(Base64.getEncoder().encodeToString(signature.sign()));
            } catch (Exception e) {
                // Key decoding and signing failures alike become a SAMLException.
                throw new SAMLException("Unable to sign the " + parameter, e);
            }
        }
        // When the destination already has a query, the message parameters are appended with "&":
        // "...sso?tenant=a" becomes "...sso?tenant=a&SAMLRequest=...". Those existing parameters
        // are not covered by the signature.
        return URI.create(destination + (destination.getRawQuery() == null ? "?" : "&") + query);
    }

    /**
     * The cast is unchecked, so the caller's T must match the element type for the name. Otherwise
     * the assignment at the call site throws ClassCastException.
     */
    @SuppressWarnings("unchecked")
    static <T extends XMLObject> T build(QName name) {
        return (T) XMLObjectProviderRegistrySupport.getBuilderFactory().getBuilderOrThrow(name).buildObject(name);
    }

    /**
     * Marshalls the object to a DOM element and writes it as a string. Any failure is wrapped in a
     * SAMLException.
     */
    static byte[] serialize(XMLObject message) {
        try {
            return SerializeSupport.nodeToString(XMLObjectProviderRegistrySupport.getMarshallerFactory().getMarshaller(message).marshall(message))
                    .getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new SAMLException("Unable to write the SAML message", e);
        }
    }

    private static String base64(XMLObject message) {
        return Base64.getEncoder().encodeToString(serialize(message));
    }

    private static byte[] deflate(byte[] xml) {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        // nowrap=true produces raw DEFLATE without the zlib header or checksum, which is the form
        // the Redirect binding uses. Closing the stream at the end of the try block finishes the
        // compressed data, so toByteArray must come after the block.
        try (DeflaterOutputStream deflater = new DeflaterOutputStream(out, new Deflater(Deflater.DEFLATED, true))) {
            deflater.write(xml);
        } catch (Exception e) {
            throw new SAMLException("Unable to deflate the SAML message", e);
        }
        return out.toByteArray();
    }

    private static String encode(String value) {
        // Form encoding escapes the Base64 characters: "+" becomes "%2B", "/" becomes "%2F" and
        // "=" becomes "%3D". A space becomes "+".
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    /**
     * The ID is 32 hex digits prefixed with "_", so it never starts with a digit, which an XML ID
     * may not do.
     */
    private static String newId() {
        return "_" + UUID.randomUUID().toString().replace("-", "");
    }
}
