/*
 * Validates SAML messages from the IdP before they are used. The constructor decodes every
 * configured PEM certificate once. Each public method first checks a signature against that list:
 * the XML signature through OpenSAML for the POST binding, or an RSA-SHA256 signature over the raw
 * query for the Redirect binding. Logout requests then need only a matching issuer, while sign-in
 * responses share validateAuthnResponse, which returns the first failing check as an invalid
 * result.
 */
package org.zennoren.plugins.security.authservice.backend.saml;

import com.google.inject.assistedinject.Assisted;

import jakarta.inject.Inject;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Objects;

import org.opensaml.saml.saml2.core.Assertion;
import org.opensaml.saml.saml2.core.Audience;
import org.opensaml.saml.saml2.core.Conditions;
import org.opensaml.saml.saml2.core.Issuer;
import org.opensaml.saml.saml2.core.LogoutRequest;
import org.opensaml.saml.saml2.core.Response;
import org.opensaml.saml.saml2.core.StatusCode;
import org.opensaml.saml.saml2.core.SubjectConfirmation;
import org.opensaml.saml.security.impl.SAMLSignatureProfileValidator;
import org.opensaml.security.x509.BasicX509Credential;
import org.opensaml.xmlsec.signature.Signature;
import org.opensaml.xmlsec.signature.support.SignatureValidator;

/**
 * Checks the IdP's messages: a signature by one of the IdP's certificates (of the XML for the POST binding, of the
 * query for the Redirect binding), the issuer, and for sign-in responses the status, the request answered, the
 * destination, the audience and the time window.
 */
public class SAMLValidator {
    /**
     * The tolerance applies in both directions: at 12:00:00 an assertion with NotBefore 12:00:30
     * still passes, because 12:01:00 is not before it, and one with NotOnOrAfter 12:00:00 passes
     * until 12:01:00.
     */
    private static final Duration CLOCK_SKEW = Duration.ofMinutes(1);

    private final SAMLConfig config;
    /**
     * Filled only in the constructor; a signature is accepted if any one of these verifies it, and
     * with an empty list every signature check returns false.
     */
    private final List<X509Certificate> idpCertificates = new ArrayList<>();

    public interface Factory {
        SAMLValidator create(SAMLConfig config);
    }

    @Inject
    public SAMLValidator(@Assisted SAMLConfig config) {
        OpenSAMLParser.initialize();
        this.config = config;
        // One undecodable certificate aborts construction with SAMLException rather than leaving a
        // partial list.
        for (String pem : config.idpCertificates()) {
            try {
                idpCertificates.add(SAMLCredentialUtils.decodeCertificate(pem));
            } catch (Exception e) {
                throw new SAMLException("Invalid IdP certificate", e);
            }
        }
    }

    /**
     * Only the first assertion is considered. A signature on the response is enough; otherwise the
     * assertion must carry its own IdP signature.
     */
    public SAMLValidationResult validateAuthnPostResponse(Response response, String inResponseTo) {
        final Assertion assertion = response.getAssertions().stream().findFirst().orElse(null);
        final boolean responseSigned = signedByIdp(response.getSignature());
        if (!responseSigned && (assertion == null || !signedByIdp(assertion.getSignature()))) {
            return SAMLValidationResult.invalid("Neither the response nor its assertion is signed by the IdP");
        }
        // When only the assertion is signed, the response's InResponseTo and Destination are not
        // covered by it, so the assertion's bearer confirmation must bind the request, recipient
        // and expiry itself.
        if (!responseSigned && !confirmsRequest(assertion, inResponseTo)) {
            return SAMLValidationResult.invalid("The assertion's bearer confirmation names another request, recipient or time");
        }
        return validateAuthnResponse(response, inResponseTo);
    }

    public SAMLValidationResult validateAuthnRedirectResponse(Response response, String inResponseTo, URI requestUri) {
        // Here the signature covers the query, so the request URI's query is checked rather than
        // any XML signature.
        if (!querySignedByIdp(requestUri, "SAMLResponse")) {
            return SAMLValidationResult.invalid("The response's query is not signed by the IdP");
        }
        return validateAuthnResponse(response, inResponseTo);
    }

    /**
     * Logout requests get only the signature and issuer checks; no time, destination or
     * InResponseTo is checked.
     */
    public SAMLValidationResult validateLogoutPostRequest(LogoutRequest request) {
        if (!signedByIdp(request.getSignature())) {
            return SAMLValidationResult.invalid("The logout request is not signed by the IdP");
        }
        return issuedByIdp(request.getIssuer()) ? SAMLValidationResult.valid() : SAMLValidationResult.invalid("Unknown logout request issuer");
    }

    public SAMLValidationResult validateLogoutRedirectRequest(LogoutRequest request, URI requestUri) {
        if (!querySignedByIdp(requestUri, "SAMLRequest")) {
            return SAMLValidationResult.invalid("The logout request's query is not signed by the IdP");
        }
        return issuedByIdp(request.getIssuer()) ? SAMLValidationResult.valid() : SAMLValidationResult.invalid("Unknown logout request issuer");
    }

    private SAMLValidationResult validateAuthnResponse(Response response, String inResponseTo) {
        // A response without an Issuer passes this step; the assertion's issuer is checked below
        // and must be present.
        if (response.getIssuer() != null && !issuedByIdp(response.getIssuer())) {
            return SAMLValidationResult.invalid("Unknown response issuer");
        }
        if (response.getStatus() == null || response.getStatus().getStatusCode() == null
                || !StatusCode.SUCCESS.equals(response.getStatus().getStatusCode().getValue())) {
            return SAMLValidationResult.invalid("The response is no success");
        }
        // inResponseTo is dereferenced here, so callers must pass the ID of the request they sent;
        // a response with no InResponseTo fails.
        if (!inResponseTo.equals(response.getInResponseTo())) {
            return SAMLValidationResult.invalid("The response answers another request");
        }
        // Destination is optional; when present it must equal the ACS URL string exactly, with no
        // normalization.
        if (response.getDestination() != null && !response.getDestination().equals(config.acsUrl().toString())) {
            return SAMLValidationResult.invalid("The response is meant for " + response.getDestination());
        }
        final Assertion assertion = response.getAssertions().stream().findFirst().orElse(null);
        if (assertion == null || !issuedByIdp(assertion.getIssuer())) {
            return SAMLValidationResult.invalid("No assertion issued by the IdP");
        }
        final Conditions conditions = assertion.getConditions();
        if (conditions != null) {
            final Instant now = Instant.now();
            // NotBefore and NotOnOrAfter are each optional; Conditions without them skip the time
            // window.
            if (conditions.getNotBefore() != null && now.plus(CLOCK_SKEW).isBefore(conditions.getNotBefore())) {
                return SAMLValidationResult.invalid("The assertion is not valid yet");
            }
            if (conditions.getNotOnOrAfter() != null && !now.minus(CLOCK_SKEW).isBefore(conditions.getNotOnOrAfter())) {
                return SAMLValidationResult.invalid("The assertion has expired");
            }
            // Audiences from all AudienceRestriction elements are merged, and the SP entity ID
            // must appear in that list only when at least one restriction exists, e.g.
            // restrictions naming "a" and "b" reject SP "c".
            final List<String> audiences = conditions.getAudienceRestrictions().stream()
                    .flatMap(restriction -> restriction.getAudiences().stream()).map(Audience::getURI).toList();
            if (!conditions.getAudienceRestrictions().isEmpty() && !audiences.contains(config.spEntityId())) {
                return SAMLValidationResult.invalid("The assertion is meant for " + audiences);
            }
        }
        return SAMLValidationResult.valid();
    }

    /** A signed assertion in an unsigned response must name the request, this ACS and a time still ahead. */
    private boolean confirmsRequest(Assertion assertion, String inResponseTo) {
        // Passes if at least one bearer confirmation has data with the same InResponseTo, the ACS
        // URL as recipient and a NotOnOrAfter still ahead within the skew; unlike Conditions, a
        // missing NotOnOrAfter fails here, and a subject with no bearer confirmation fails.
        return assertion.getSubject() != null && assertion.getSubject().getSubjectConfirmations().stream()
                .filter(confirmation -> SubjectConfirmation.METHOD_BEARER.equals(confirmation.getMethod()))
                .map(SubjectConfirmation::getSubjectConfirmationData).filter(Objects::nonNull)
                .anyMatch(data -> inResponseTo.equals(data.getInResponseTo()) && config.acsUrl().toString().equals(data.getRecipient())
                        && data.getNotOnOrAfter() != null && Instant.now().minus(CLOCK_SKEW).isBefore(data.getNotOnOrAfter()));
    }

    private boolean issuedByIdp(Issuer issuer) {
        // A missing Issuer element fails; otherwise its value must equal the configured IdP entity
        // ID exactly.
        return issuer != null && Objects.equals(issuer.getValue(), config.idpEntityId());
    }

    private boolean signedByIdp(Signature signature) {
        if (signature == null) {
            return false;
        }
        try {
            // The profile check runs before any cryptographic check and rejects a signature that
            // does not follow the SAML signature profile, whichever certificate signed it.
            new SAMLSignatureProfileValidator().validate(signature);
        } catch (Exception e) {
            return false;
        }
        for (X509Certificate certificate : idpCertificates) {
            try {
                SignatureValidator.validate(signature, new BasicX509Credential(certificate));
                return true;
            } catch (Exception e) {
                // another certificate may have signed it
            }
        }
        return false;
    }

    /** The Redirect binding signs "<message>=..&RelayState=..&SigAlg=.." as it stands in the query. */
    private boolean querySignedByIdp(URI requestUri, String messageParameter) {
        // Values are read raw, still percent-encoded, because the IdP signed the query text as
        // sent; re-encoding decoded values could change the bytes.
        final String signature = OpenSAMLParser.rawQueryParameter(requestUri, "Signature");
        final String sigAlg = OpenSAMLParser.rawQueryParameter(requestUri, "SigAlg");
        // Only RSA-SHA256 is accepted; SigAlg is decoded just for this comparison and appended to
        // the signed text in its raw form.
        if (signature == null || sigAlg == null
                || !SAMLMessageBuilder.SIG_ALG_RSA_SHA256.equals(URLDecoder.decode(sigAlg, StandardCharsets.UTF_8))) {
            return false;
        }
        String signed = messageParameter + "=" + OpenSAMLParser.rawQueryParameter(requestUri, messageParameter);
        // RelayState is added only when present, keeping the order message, RelayState, SigAlg.
        final String relayState = OpenSAMLParser.rawQueryParameter(requestUri, "RelayState");
        if (relayState != null) {
            signed += "&RelayState=" + relayState;
        }
        signed += "&SigAlg=" + sigAlg;
        for (X509Certificate certificate : idpCertificates) {
            try {
                final java.security.Signature verifier = java.security.Signature.getInstance("SHA256withRSA");
                verifier.initVerify(certificate.getPublicKey());
                verifier.update(signed.getBytes(StandardCharsets.UTF_8));
                // The signature parameter is percent-decoded, then Base64-decoded with the MIME
                // decoder, which ignores line breaks; a decoding failure lands in the catch and
                // the next certificate is tried.
                if (verifier.verify(Base64.getMimeDecoder().decode(URLDecoder.decode(signature, StandardCharsets.UTF_8)))) {
                    return true;
                }
            } catch (Exception e) {
                // another certificate may have signed it
            }
        }
        return false;
    }
}
