/*
 * Checks over HTTP that the investigations resource refuses calls without a Security licence.
 * Authentication and permissions answer first: no user gets 401, a reader 403, and only the admin,
 * for GET and POST alike, reaches the 402 with the licence message.
 */
package org.zennoren.plugins.securityapp.investigations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.zennoren.plugins.TestServer.ADMIN;
import static org.zennoren.plugins.TestServer.READER;
import static org.zennoren.plugins.TestServer.call;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

/** The licence check of CheckLicenseDynamicFeature, on the first licensed resource. */
class InvestigationResourceTest {
    @Test
    void refusesEveryCallWithoutASecurityLicense() {
        final HttpResponse<String> admin = call("GET", "investigations", null, ADMIN);
        assertEquals(402, admin.statusCode());
        assertTrue(admin.body().contains("A valid Security license was not found."));
        // A POST with a valid body is refused the same way, so the check applies before the
        // request body is acted on.
        assertEquals(402, call("POST", "investigations", "{\"name\":\"x\"}", ADMIN).statusCode());
        assertEquals(401, call("GET", "investigations", null, null).statusCode());
        assertEquals(403, call("GET", "investigations", null, READER).statusCode());
    }
}
