package org.zennoren.plugins.security.authservice.backend.saml;

/**
 * How a SAML message travels: in a posted form field, or in the query of a redirect.
 */
public enum SAMLBinding {
    POST, REDIRECT
}
