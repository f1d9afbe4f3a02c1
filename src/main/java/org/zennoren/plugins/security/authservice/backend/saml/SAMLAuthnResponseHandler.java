/*
 * Turns an encoded SAML authentication response into user details, or an empty result when the
 * response must be rejected. handleResponse parses the token and requires an InResponseTo ID. It
 * then consumes the matching stored request through SAMLAuthnRequestService and validates the
 * response with the SAMLValidator method for the binding. Next it extracts user details from the
 * first assertion and applies the optional allowed-groups filter. Attribute lookup tries the names
 * configured in SAMLConfig before the built-in name sets declared here. Each instance is bound to
 * one backend ID and one config through the assisted-injection Factory.
 */
package org.zennoren.plugins.security.authservice.backend.saml;

import com.google.common.collect.Sets;
import com.google.inject.assistedinject.Assisted;

import jakarta.inject.Inject;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.opensaml.core.xml.XMLObject;
import org.opensaml.core.xml.schema.XSAny;
import org.opensaml.core.xml.schema.XSString;
import org.opensaml.core.xml.schema.XSURI;
import org.opensaml.saml.saml2.core.Assertion;
import org.opensaml.saml.saml2.core.Attribute;
import org.opensaml.saml.saml2.core.AttributeStatement;
import org.opensaml.saml.saml2.core.Response;
import org.opensaml.saml.saml2.core.Subject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SAMLAuthnResponseHandler {
    private static final Logger LOG = LoggerFactory.getLogger(SAMLAuthnResponseHandler.class);

    // Attribute names are matched case-insensitively
    public static final Set<String> EMAIL_ATTRIBUTE_NAMES = Set.of(
            "mail", // LDAP standard attribute
            "email",
            "urn:oid:1.2.840.113549.1.9.1", // OID equivalent for mail
            "http://schemas.xmlsoap.org/ws/2005/05/identity/claims/emailaddress"
    );
    public static final Set<String> FULL_NAME_ATTRIBUTE = Set.of(
            "fullname",
            "urn:oid:2.16.840.1.113730.3.1.241", // OID equivalent for displayName
            "urn:oid:2.5.4.3", // OID equivalent for commonName
            "http://schemas.xmlsoap.org/ws/2005/05/identity/claims/name",
            "http://schemas.xmlsoap.org/claims/commonname"
    );
    public static final Set<String> USER_NAME_ATTRIBUTE_NAMES = Set.of(
            "username",
            "urn:oid:1.2.840.113556.1.4.656", // OID equivalent for userPrincipalName
            "http://schemas.xmlsoap.org/ws/2005/05/identity/claims/upn"
    );
    public static final Set<String> FIRST_NAME_ATTRIBUTE_NAMES = Set.of(
            "firstname",
            "givenname", // LDAP standard attribute
            "urn:oid:2.5.4.42", // OID equivalent for first name
            "http://schemas.xmlsoap.org/ws/2005/05/identity/claims/givenname"
    );
    public static final Set<String> LAST_NAME_ATTRIBUTE_NAMES = Set.of(
            "lastname",
            "surname", // LDAP standard attribute
            "urn:oid:2.5.4.4", // OID equivalent for sn (surname)
            "http://schemas.xmlsoap.org/ws/2005/05/identity/claims/surname"
    );
    public static final Set<String> GROUP_ATTRIBUTE_NAMES = Set.of(
            "groups",
            "http://schemas.microsoft.com/ws/2008/06/identity/claims/groups"
    );

    private final SAMLAuthnRequestService samlAuthnRequestService;
    private final String authBackendId;
    final SAMLValidator samlValidator;
    private final SAMLConfig config;

    @Inject
    public SAMLAuthnResponseHandler(final SAMLAuthnRequestService samlAuthnRequestService,
                                    final SAMLValidator.Factory samlValidatorFactory,
                                    @Assisted final String authBackendId,
                                    @Assisted final SAMLConfig config) {
        this.config = config;
        this.samlValidator = samlValidatorFactory.create(config);
        this.samlAuthnRequestService = samlAuthnRequestService;
        this.authBackendId = authBackendId;
    }

    /**
     * Logs a warning and returns empty for each expected rejection: an unparseable token, a
     * missing InResponseTo, an unknown or already used request ID, failed validation, or no
     * allowed group. A SAMLException raised during extraction, such as a missing assertion, NameID
     * or email, is not caught here and reaches the caller.
     */
    public Optional<SAMLAuthDetails> handleResponse(final String token, final SAMLBinding samlBinding) {
        final Response parsedResponse;
        try {
            parsedResponse = OpenSAMLParser.parseEncodedParam("SAMLResponse", token, Response.class, samlBinding);
        } catch (SAMLException e) {
            LOG.warn("Failed to parse SAML response: {}", e.getMessage());
            return Optional.empty();
        }
        final String inResponseTo = parsedResponse.getInResponseTo();
        if (inResponseTo == null) {
            LOG.warn("The SAML response does not contain an \"InResponseTo\" attribute. This is required to match the " +
                    "response with the request and will enforce one-time-use. " +
                    "If this attribute is missing, it could mean that this is an " +
                    "IdP-initiated login, which is not supported.");
            return Optional.empty();
        }

        // Consuming takes the stored request out of play, so a second response carrying the same
        // InResponseTo finds nothing and is rejected here. This runs before validation, so a
        // response that then fails validation has still used up its request.
        final Optional<SAMLAuthnRequestDTO> consumedRequest = samlAuthnRequestService.consume(authBackendId, inResponseTo, config.spMaxAuthnRequestAge());
        if (consumedRequest.isEmpty()) {
            LOG.warn("Did not find an unused matching SAML request with ID \"{}\" for the response with ID \"{}\". Response will be rejected.", inResponseTo, parsedResponse.getID());
            return Optional.empty();
        }

        // The switch covers both bindings; the redirect variant also receives the raw token as a
        // URI, in addition to the parsed response.
        SAMLValidationResult validationResult = switch (samlBinding) {
            case POST -> samlValidator.validateAuthnPostResponse(parsedResponse, inResponseTo);
            case REDIRECT -> samlValidator.validateAuthnRedirectResponse(parsedResponse, inResponseTo, URI.create(token));
        };

        if (!validationResult.isValid()) {
            if (validationResult.message() != null) {
                LOG.warn("SAML response validation failed: " + validationResult.message());
            } else {
                LOG.warn("SAML response validation failed");
            }
            return Optional.empty();
        }

        final Optional<SAMLAuthDetails> authDetails = extractAuthDetails(parsedResponse);
        // An empty allowedGroups set turns the filter off. Otherwise at least one shared group is
        // required: allowed {admins, ops} and user groups {ops, dev} intersect in {ops} and pass,
        // while a user with no groups is always rejected.
        if (authDetails.isPresent() && !config.allowedGroups().isEmpty()) {
            final SAMLAuthDetails.SAMLUserDetails userDetails = authDetails.get().userDetails();
            final Set<String> groups = userDetails.groups();

            if (Sets.intersection(config.allowedGroups(), groups).isEmpty()) {
                LOG.warn("User {} is not a member of any allowed group: {}", userDetails, config.allowedGroups());
                return Optional.empty();
            }
        }

        return authDetails;
    }

    /**
     * Only the first assertion in the response is read, and any further assertions are ignored.
     * NameID and email are mandatory and throw SAMLException when absent. User name, first, last
     * and full name fall back to null, and groups fall back to an empty set.
     */
    private Optional<SAMLAuthDetails> extractAuthDetails(final Response response) {
        final Assertion assertion = response.getAssertions()
                .stream()
                .findFirst()
                .orElseThrow(() -> new SAMLException("No SAML assertion found in response"));

        final String nameId = Optional.ofNullable(assertion.getSubject())
                .map(Subject::getNameID)
                .map(XSString::getValue)
                .orElseThrow(() -> new SAMLException("Unable to extract NameID from SAML assertion"));

        // Configured names come first in the concatenation, so findFirst prefers them. If a
        // configured email name matches one attribute and the built-in "mail" matches another, the
        // configured attribute's first value wins. Within one name set, the order is the
        // assertion's attribute order, not the set's order.
        final String email = Stream.concat(
                extractAttributeValues(assertion, config.emailAttributeNames()).stream(),
                extractAttributeValues(assertion, EMAIL_ATTRIBUTE_NAMES).stream()
        )
        .findFirst()
        .orElseThrow(() -> new SAMLException("Unable to extract Email from SAML assertion"));

        final String userName = Stream.concat(
                extractAttributeValues(assertion, config.userNameAttributeNames()).stream(),
                extractAttributeValues(assertion, USER_NAME_ATTRIBUTE_NAMES).stream()
        )
        .findFirst()
        .orElse(null);

        final String firstName = Stream.concat(
                extractAttributeValues(assertion, config.firstNameAttributeNames()).stream(),
                extractAttributeValues(assertion, FIRST_NAME_ATTRIBUTE_NAMES).stream()
        )
        .findFirst()
        .orElse(null);

        final String lastName = Stream.concat(
                extractAttributeValues(assertion, config.lastNameAttributeNames()).stream(),
                extractAttributeValues(assertion, LAST_NAME_ATTRIBUTE_NAMES).stream()
        )
        .findFirst()
        .orElse(null);

        final String fullName = Stream.concat(
                extractAttributeValues(assertion, config.fullNameAttributeNames()).stream(),
                extractAttributeValues(assertion, FULL_NAME_ATTRIBUTE).stream()
        )
        .findFirst()
        .orElse(null);

        // Groups take every value from both name sets, and collecting them into a set drops a
        // group that appears under both a configured and a built-in name.
        final Set<String> groups = Stream.concat(
                extractAttributeValues(assertion, config.groupAttributeNames()).stream(),
                extractAttributeValues(assertion, GROUP_ATTRIBUTE_NAMES).stream()
        )
        .collect(Collectors.toSet());

        SAMLAuthDetails.SAMLUserDetails userDetails =
                new SAMLAuthDetails.SAMLUserDetails(nameId, email, userName, firstName, lastName, fullName, groups);

        // handleResponse rejects a null InResponseTo before calling here, so this throw is not
        // reached from there.
        final String inResponseTo = Optional.ofNullable(response.getInResponseTo()).orElseThrow();

        // AuthnStatements without a session index are skipped rather than adding null, and
        // duplicate indexes collapse into one entry.
        final Set<String> sessionIndexes = assertion.getAuthnStatements().stream()
                .flatMap(authnStatement -> Optional.ofNullable(authnStatement.getSessionIndex()).stream())
                .collect(Collectors.toSet());

        return Optional.of(
                new SAMLAuthDetails(
                        inResponseTo,
                        userDetails,
                        sessionIndexes
                )
        );
    }

    /**
     * Walks all attribute statements in document order and collects the values of each attribute
     * whose name equals any entry in attrNames, ignoring case. A multi-valued attribute
     * contributes all its values. String, URI and any-type values are read as text; any other
     * value type is logged and skipped. When nothing matches, the list is empty.
     */
    private List<String> extractAttributeValues(Assertion assertion, Set<String> attrNames) {
        List<String> values = new ArrayList<>();
        for(AttributeStatement attrStmt : assertion.getAttributeStatements()) {
            for (Attribute attr : attrStmt.getAttributes()) {
                if (attrNames.stream().anyMatch(attrName -> attrName.equalsIgnoreCase(attr.getName()))) {
                    for (XMLObject value : attr.getAttributeValues()) {
                        if (value instanceof XSString xsString) {
                            values.add(xsString.getValue());
                        } else if (value instanceof XSURI xsUri) {
                            values.add(xsUri.getURI());
                        } else if (value instanceof XSAny xsAny) {
                            values.add(xsAny.getTextContent());
                        } else {
                            LOG.warn("Unsupported attribute value type \"{}\" for attribute \"{}\"", value.getClass(), attr.getName());
                        }
                    }
                }
            }
        }
        return values;
    }

    /**
     * The caller supplies the backend ID and config, while SAMLAuthnRequestService and
     * SAMLValidator.Factory come from the injector.
     */
    public interface Factory {
        SAMLAuthnResponseHandler create(String authBackendId, SAMLConfig config);
    }
}
