// Stand-in for an outside SAML 2.0 identity provider: metadata, sign-in form, signed responses and logout requests.
package standin.saml;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import net.shibboleth.utilities.java.support.xml.SerializeSupport;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.opensaml.core.config.InitializationService;
import org.opensaml.core.xml.XMLObject;
import org.opensaml.core.xml.config.XMLObjectProviderRegistrySupport;
import org.opensaml.core.xml.schema.XSString;
import org.opensaml.core.xml.util.XMLObjectSupport;
import org.opensaml.saml.common.SignableSAMLObject;
import org.opensaml.saml.common.xml.SAMLConstants;
import org.opensaml.saml.saml2.core.Assertion;
import org.opensaml.saml.saml2.core.Attribute;
import org.opensaml.saml.saml2.core.AttributeStatement;
import org.opensaml.saml.saml2.core.AttributeValue;
import org.opensaml.saml.saml2.core.Audience;
import org.opensaml.saml.saml2.core.AudienceRestriction;
import org.opensaml.saml.saml2.core.AuthnContext;
import org.opensaml.saml.saml2.core.AuthnContextClassRef;
import org.opensaml.saml.saml2.core.AuthnRequest;
import org.opensaml.saml.saml2.core.AuthnStatement;
import org.opensaml.saml.saml2.core.Conditions;
import org.opensaml.saml.saml2.core.Issuer;
import org.opensaml.saml.saml2.core.LogoutRequest;
import org.opensaml.saml.saml2.core.LogoutResponse;
import org.opensaml.saml.saml2.core.NameID;
import org.opensaml.saml.saml2.core.Response;
import org.opensaml.saml.saml2.core.SessionIndex;
import org.opensaml.saml.saml2.core.Status;
import org.opensaml.saml.saml2.core.StatusCode;
import org.opensaml.saml.saml2.core.Subject;
import org.opensaml.saml.saml2.core.SubjectConfirmation;
import org.opensaml.saml.saml2.core.SubjectConfirmationData;
import org.opensaml.saml.saml2.metadata.EntityDescriptor;
import org.opensaml.saml.saml2.metadata.IDPSSODescriptor;
import org.opensaml.saml.saml2.metadata.KeyDescriptor;
import org.opensaml.saml.saml2.metadata.SingleLogoutService;
import org.opensaml.saml.saml2.metadata.SingleSignOnService;
import org.opensaml.security.credential.UsageType;
import org.opensaml.security.x509.BasicX509Credential;
import org.opensaml.xmlsec.keyinfo.KeyInfoSupport;
import org.opensaml.xmlsec.signature.KeyInfo;
import org.opensaml.xmlsec.signature.Signature;
import org.opensaml.xmlsec.signature.support.SignatureConstants;
import org.opensaml.xmlsec.signature.support.Signer;

import javax.xml.namespace.QName;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

/**
 * Runs an HTTP server that plays a SAML 2.0 identity provider. It serves metadata, shows a sign-in
 * form for an AuthnRequest, and answers that form with a signed Response posted to the requested
 * ACS URL. It can also start IdP-side logout with a signed LogoutRequest, and it prints any
 * LogoutResponse it receives as plain text. Its signing key and self-signed certificate are made
 * anew at each start, so a service provider must reload the metadata after every restart, unlike
 * with an identity provider that keeps a fixed key.
 */
public final class SamlIdpStandIn implements AutoCloseable {
    private static boolean openSamlReady;

    private final HttpServer server;
    private final String baseUrl;
    private final X509Certificate certificate;
    private final BasicX509Credential credential;
    private final Map<String, List<String>> sessionIndexes = new ConcurrentHashMap<>();

    private SamlIdpStandIn(String host, int port) throws Exception {
        initOpenSaml();
        final KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        final KeyPair keyPair = generator.generateKeyPair();
        final X500Name name = new X500Name("CN=SAML IdP stand-in");
        final Instant now = Instant.now();
        certificate = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(
                name, BigInteger.valueOf(now.toEpochMilli()), Date.from(now.minus(1, ChronoUnit.DAYS)),
                Date.from(now.plus(3650, ChronoUnit.DAYS)), name, keyPair.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate())));
        credential = new BasicX509Credential(certificate, keyPair.getPrivate());
        server = HttpServer.create(new InetSocketAddress(host, port), 0);
        baseUrl = "http://" + host + ":" + server.getAddress().getPort();
        server.createContext("/", this::handle);
        server.start();
    }

    public static SamlIdpStandIn start(String host, int port) throws Exception {
        return new SamlIdpStandIn(host, port);
    }

    public String baseUrl() {
        return baseUrl;
    }

    public String metadataUrl() {
        return baseUrl + "/metadata";
    }

    public String entityId() {
        return metadataUrl();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private static synchronized void initOpenSaml() throws Exception {
        if (!openSamlReady) {
            InitializationService.initialize();
            openSamlReady = true;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            final boolean get = exchange.getRequestMethod().equals("GET");
            final String route = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
            try {
                final Map<String, String> params = parseForm(get ? exchange.getRequestURI().getRawQuery()
                        : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                switch (route) {
                    case "GET /metadata" -> send(exchange, 200, "application/samlmetadata+xml", metadata());
                    // Neither the signature nor the issuer of the AuthnRequest is checked, and
                    // ForceAuthn, IsPassive and NameIDPolicy are ignored. A real identity provider
                    // checks the request against the service provider's registered metadata.
                    case "GET /sso", "POST /sso" -> send(exchange, 200, "text/html; charset=utf-8", loginPage(
                            (AuthnRequest) decode(required(params, "SAMLRequest"), get), params.get("RelayState")));
                    case "POST /sso/login" -> send(exchange, 200, "text/html; charset=utf-8", login(params));
                    case "GET /slo/start" -> send(exchange, 200, "text/html; charset=utf-8", startLogout(params));
                    // Only a LogoutResponse is handled here, and its signature is not checked. A
                    // LogoutRequest sent by a service provider fails the cast and gets a 400,
                    // whereas a real identity provider also accepts logout started by the service
                    // provider at this endpoint.
                    case "GET /slo", "POST /slo" -> {
                        final LogoutResponse response = (LogoutResponse) decode(required(params, "SAMLResponse"), get);
                        send(exchange, 200, "text/plain; charset=utf-8", "status="
                                + response.getStatus().getStatusCode().getValue()
                                + " in_response_to=" + response.getInResponseTo()
                                + " relay_state=" + params.getOrDefault("RelayState", ""));
                    }
                    default -> send(exchange, 404, "text/plain; charset=utf-8", "not found: " + route);
                }
            } catch (Exception e) {
                send(exchange, 400, "text/plain; charset=utf-8", "bad request: " + e);
            }
        }
    }

    private String metadata() throws Exception {
        final EntityDescriptor entity = build(EntityDescriptor.DEFAULT_ELEMENT_NAME);
        entity.setEntityID(entityId());
        final IDPSSODescriptor idp = build(IDPSSODescriptor.DEFAULT_ELEMENT_NAME);
        idp.addSupportedProtocol(SAMLConstants.SAML20P_NS);
        final KeyDescriptor key = build(KeyDescriptor.DEFAULT_ELEMENT_NAME);
        key.setUse(UsageType.SIGNING);
        key.setKeyInfo(keyInfo());
        idp.getKeyDescriptors().add(key);
        for (String binding : List.of(SAMLConstants.SAML2_REDIRECT_BINDING_URI, SAMLConstants.SAML2_POST_BINDING_URI)) {
            final SingleSignOnService sso = build(SingleSignOnService.DEFAULT_ELEMENT_NAME);
            sso.setBinding(binding);
            sso.setLocation(baseUrl + "/sso");
            idp.getSingleSignOnServices().add(sso);
        }
        final SingleLogoutService slo = build(SingleLogoutService.DEFAULT_ELEMENT_NAME);
        slo.setBinding(SAMLConstants.SAML2_REDIRECT_BINDING_URI);
        slo.setLocation(baseUrl + "/slo");
        idp.getSingleLogoutServices().add(slo);
        entity.getRoleDescriptors().add(idp);
        return SerializeSupport.nodeToString(XMLObjectSupport.marshall(entity));
    }

    private String loginPage(AuthnRequest request, String relayState) {
        final String spEntityId = request.getIssuer() == null ? "" : request.getIssuer().getValue();
        return "<!DOCTYPE html><html><body><h1>Sign in</h1><form method=\"post\" action=\"/sso/login\">"
                + hidden("request_id", request.getID()) + hidden("sp_entity_id", spEntityId)
                + hidden("acs_url", request.getAssertionConsumerServiceURL()) + hidden("relay_state", relayState)
                + textInput("username") + textInput("email") + textInput("groups")
                + textInput("first_name") + textInput("last_name")
                + "<button type=\"submit\">Sign in</button></form></body></html>";
    }

    private String login(Map<String, String> form) throws Exception {
        // No password is asked for or checked: any username signs in, even though the assertion
        // below names the password authentication context.
        final String username = required(form, "username");
        // The ACS URL is taken from the request as given, with no check against registered
        // endpoints. A request without AssertionConsumerServiceURL leaves this field empty and
        // fails here with a 400, instead of falling back to a default endpoint from metadata.
        final String acsUrl = required(form, "acs_url");
        final String spEntityId = required(form, "sp_entity_id");
        final String requestId = form.get("request_id");
        final Instant now = Instant.now();

        final SubjectConfirmationData confirmationData = build(SubjectConfirmationData.DEFAULT_ELEMENT_NAME);
        confirmationData.setInResponseTo(requestId);
        confirmationData.setRecipient(acsUrl);
        confirmationData.setNotOnOrAfter(now.plus(5, ChronoUnit.MINUTES));
        final SubjectConfirmation confirmation = build(SubjectConfirmation.DEFAULT_ELEMENT_NAME);
        confirmation.setMethod(SubjectConfirmation.METHOD_BEARER);
        confirmation.setSubjectConfirmationData(confirmationData);
        final Subject subject = build(Subject.DEFAULT_ELEMENT_NAME);
        subject.setNameID(nameId(username));
        subject.getSubjectConfirmations().add(confirmation);

        final Audience audience = build(Audience.DEFAULT_ELEMENT_NAME);
        audience.setURI(spEntityId);
        final AudienceRestriction restriction = build(AudienceRestriction.DEFAULT_ELEMENT_NAME);
        restriction.getAudiences().add(audience);
        final Conditions conditions = build(Conditions.DEFAULT_ELEMENT_NAME);
        conditions.setNotBefore(now.minus(1, ChronoUnit.MINUTES));
        conditions.setNotOnOrAfter(now.plus(5, ChronoUnit.MINUTES));
        conditions.getAudienceRestrictions().add(restriction);

        final String sessionIndex = newId();
        sessionIndexes.computeIfAbsent(username, k -> new CopyOnWriteArrayList<>()).add(sessionIndex);
        final AuthnContextClassRef classRef = build(AuthnContextClassRef.DEFAULT_ELEMENT_NAME);
        classRef.setURI(AuthnContext.PASSWORD_AUTHN_CTX);
        final AuthnContext authnContext = build(AuthnContext.DEFAULT_ELEMENT_NAME);
        authnContext.setAuthnContextClassRef(classRef);
        final AuthnStatement authn = build(AuthnStatement.DEFAULT_ELEMENT_NAME);
        authn.setAuthnInstant(now);
        authn.setSessionIndex(sessionIndex);
        authn.setAuthnContext(authnContext);

        final AttributeStatement attributes = build(AttributeStatement.DEFAULT_ELEMENT_NAME);
        addAttribute(attributes, "username", username);
        addAttribute(attributes, "email", form.get("email"));
        addAttribute(attributes, "firstname", form.get("first_name"));
        addAttribute(attributes, "lastname", form.get("last_name"));
        addAttribute(attributes, "groups", form.getOrDefault("groups", "").split(","));

        final Assertion assertion = build(Assertion.DEFAULT_ELEMENT_NAME);
        assertion.setID(newId());
        assertion.setIssueInstant(now);
        assertion.setIssuer(issuer());
        assertion.setSubject(subject);
        assertion.setConditions(conditions);
        assertion.getAuthnStatements().add(authn);
        if (!attributes.getAttributes().isEmpty()) {
            assertion.getAttributeStatements().add(attributes);
        }
        sign(assertion);

        final StatusCode statusCode = build(StatusCode.DEFAULT_ELEMENT_NAME);
        statusCode.setValue(StatusCode.SUCCESS);
        final Status status = build(Status.DEFAULT_ELEMENT_NAME);
        status.setStatusCode(statusCode);
        final Response response = build(Response.DEFAULT_ELEMENT_NAME);
        response.setID(newId());
        response.setIssueInstant(now);
        response.setDestination(acsUrl);
        response.setInResponseTo(requestId);
        response.setIssuer(issuer());
        response.setStatus(status);
        response.getAssertions().add(assertion);
        return postForm(acsUrl, "SAMLResponse", sign(response), form.get("relay_state"));
    }

    private String startLogout(Map<String, String> params) throws Exception {
        final String nameId = required(params, "name_id");
        final String destination = required(params, "destination");
        final LogoutRequest request = build(LogoutRequest.DEFAULT_ELEMENT_NAME);
        request.setID(newId());
        request.setIssueInstant(Instant.now());
        request.setDestination(destination);
        request.setIssuer(issuer());
        request.setNameID(nameId(nameId));
        // Session indexes are never removed, so every earlier sign-in under this name is listed,
        // even one already logged out. A real identity provider drops a session once its logout is
        // done.
        for (String index : sessionIndexes.getOrDefault(nameId, List.of())) {
            final SessionIndex sessionIndex = build(SessionIndex.DEFAULT_ELEMENT_NAME);
            sessionIndex.setValue(index);
            request.getSessionIndexes().add(sessionIndex);
        }
        return postForm(destination, "SAMLRequest", sign(request), params.getOrDefault("relay_state", "idp-relay"));
    }

    /** Signs the object enveloped (RSA-SHA256, exclusive C14N, certificate in KeyInfo) and answers its XML. */
    private String sign(SignableSAMLObject object) throws Exception {
        final Signature signature = build(Signature.DEFAULT_ELEMENT_NAME);
        signature.setSigningCredential(credential);
        signature.setSignatureAlgorithm(SignatureConstants.ALGO_ID_SIGNATURE_RSA_SHA256);
        signature.setCanonicalizationAlgorithm(SignatureConstants.ALGO_ID_C14N_EXCL_OMIT_COMMENTS);
        signature.setKeyInfo(keyInfo());
        object.setSignature(signature);
        XMLObjectSupport.marshall(object);
        Signer.signObject(signature);
        return SerializeSupport.nodeToString(object.getDOM());
    }

    private KeyInfo keyInfo() throws Exception {
        final KeyInfo keyInfo = build(KeyInfo.DEFAULT_ELEMENT_NAME);
        KeyInfoSupport.addCertificate(keyInfo, certificate);
        return keyInfo;
    }

    private Issuer issuer() {
        final Issuer issuer = build(Issuer.DEFAULT_ELEMENT_NAME);
        issuer.setValue(entityId());
        return issuer;
    }

    private static NameID nameId(String value) {
        final NameID nameId = build(NameID.DEFAULT_ELEMENT_NAME);
        nameId.setValue(value);
        return nameId;
    }

    private static void addAttribute(AttributeStatement statement, String name, String... values) {
        final Attribute attribute = build(Attribute.DEFAULT_ELEMENT_NAME);
        attribute.setName(name);
        attribute.setNameFormat(Attribute.BASIC);
        for (String value : values) {
            if (value != null && !value.isBlank()) {
                final XSString xsString = (XSString) XMLObjectProviderRegistrySupport.getBuilderFactory()
                        .getBuilder(XSString.TYPE_NAME).buildObject(AttributeValue.DEFAULT_ELEMENT_NAME, XSString.TYPE_NAME);
                xsString.setValue(value.trim());
                attribute.getAttributeValues().add(xsString);
            }
        }
        if (!attribute.getAttributeValues().isEmpty()) {
            statement.getAttributes().add(attribute);
        }
    }

    /** Reads a SAML message parameter: Base64 of raw-DEFLATE'd XML (Redirect binding) or of plain XML (POST). */
    private static XMLObject decode(String base64, boolean deflated) throws Exception {
        InputStream in = new ByteArrayInputStream(Base64.getMimeDecoder().decode(base64));
        if (deflated) {
            in = new InflaterInputStream(in, new Inflater(true));
        }
        return XMLObjectSupport.unmarshallFromInputStream(XMLObjectProviderRegistrySupport.getParserPool(), in);
    }

    private static String postForm(String action, String messageName, String xml, String relayState) {
        return "<!DOCTYPE html><html><body onload=\"document.forms[0].submit()\">"
                + "<form method=\"post\" action=\"" + escape(action) + "\">"
                + hidden(messageName, Base64.getEncoder().encodeToString(xml.getBytes(StandardCharsets.UTF_8)))
                + hidden("RelayState", relayState)
                + "<noscript><button type=\"submit\">Continue</button></noscript></form></body></html>";
    }

    private static String hidden(String name, String value) {
        return value == null || value.isEmpty() ? ""
                : "<input type=\"hidden\" name=\"" + name + "\" value=\"" + escape(value) + "\"/>";
    }

    private static String textInput(String name) {
        return "<p><label>" + name + " <input type=\"text\" name=\"" + name + "\"/></label></p>";
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    private static String required(Map<String, String> params, String name) {
        final String value = params.get(name);
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException("missing parameter " + name);
        }
        return value;
    }

    private static Map<String, String> parseForm(String encoded) {
        final Map<String, String> params = new HashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                final int eq = pair.indexOf('=');
                params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static String newId() {
        return "_" + UUID.randomUUID().toString().replace("-", "");
    }

    @SuppressWarnings("unchecked")
    private static <T extends XMLObject> T build(QName elementName) {
        return (T) XMLObjectSupport.buildXMLObject(elementName);
    }

    private static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
