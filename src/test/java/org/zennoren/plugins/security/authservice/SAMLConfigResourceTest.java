package org.zennoren.plugins.security.authservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.zennoren.plugins.TestServer.ADMIN;
import static org.zennoren.plugins.TestServer.READER;
import static org.zennoren.plugins.TestServer.call;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.http.HttpResponse;
import java.util.Set;

import org.bson.types.ObjectId;
import org.junit.jupiter.api.Test;
import org.zennoren.security.authservice.AuthServiceBackendDTO;

class SAMLConfigResourceTest {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private static JsonNode json(HttpResponse<String> response) throws Exception {
        return MAPPER.readTree(response.body());
    }

    @Test
    void answersTheSamlConfigurationCalls() throws Exception {
        assertEquals(401, call("GET", "saml/config/sp/credentials", null, null).statusCode());
        final JsonNode credentials = json(call("GET", "saml/config/sp/credentials"));
        assertTrue(credentials.get("private_key").asText().startsWith("-----BEGIN PRIVATE KEY-----"));
        final String certificate = credentials.get("certificate").asText();
        final JsonNode info = json(call("POST", "saml/config/certinfo", MAPPER.writeValueAsString(java.util.Map.of("certificate", certificate)), ADMIN));
        assertTrue(info.get("subject").asText().startsWith("CN=SAML SP Certificate "), info.toString());
        assertEquals(info.get("subject").asText(), info.get("issuer").asText());
        assertEquals(500, call("POST", "saml/config/certinfo", "{\"certificate\":\"junk\"}", ADMIN).statusCode());
        assertTrue(json(call("GET", "saml/config/idp/default-attribute-mapping")).get("email").toString().contains("mail"));

        final AuthServiceBackendDTO backend = SAMLSignInTest.activateBackend(Set.of());
        final JsonNode details = json(call("GET", "saml/config/details/" + backend.id()));
        assertEquals(1, details.get("idp_certs").size());
        assertEquals(1, details.get("sp_certs").size());
        assertEquals(404, call("GET", "saml/config/details/" + new ObjectId().toHexString()).statusCode());
        assertEquals(403, call("GET", "saml/config/details/" + backend.id(), null, READER).statusCode());

        final JsonNode metadata = json(call("POST", "saml/config/idp/metadata", "{\"url\":\"" + SAMLSignInTest.idpBaseUrl() + "/metadata\"}", ADMIN));
        assertEquals(SAMLSignInTest.idpBaseUrl() + "/metadata", metadata.get("entity_id").asText());
        assertEquals(SAMLSignInTest.idpBaseUrl() + "/sso", metadata.get("sso_redirect_binding_url").asText());
        assertEquals(SAMLSignInTest.idpBaseUrl() + "/slo", metadata.get("slo_redirect_binding_url").asText());
        assertEquals(400, call("POST", "saml/config/idp/metadata", "{\"url\":\"ftp://127.0.0.1/x\"}", ADMIN).statusCode());
        assertEquals(400, call("POST", "saml/config/idp/metadata", "{\"url\":\"http://[bad\"}", ADMIN).statusCode());
        assertEquals(400, call("POST", "saml/config/idp/metadata", "{\"url\":\"\"}", ADMIN).statusCode());
        assertEquals(403, call("POST", "saml/config/idp/metadata", "{\"url\":\"http://127.0.0.1/x\"}", READER).statusCode());
    }
}
