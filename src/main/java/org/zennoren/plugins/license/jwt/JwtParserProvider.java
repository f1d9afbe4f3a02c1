/*
 * Supplies JJWT parsers that verify each token's signature with whatever key the injected locator
 * returns for that token.
 */
package org.zennoren.plugins.license.jwt;

import io.jsonwebtoken.JwtParser;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.Locator;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.security.Key;

import org.zennoren.plugins.license.LicenseSigningKey;

/**
 * Builds the parser that verifies license tokens with the key its locator finds.
 */
public class JwtParserProvider implements Provider<JwtParser> {
    private final Locator<Key> keyLocator;

    @Inject
    public JwtParserProvider(@LicenseSigningKey Locator<Key> keyLocator) {
        this.keyLocator = keyLocator;
    }

    @Override
    public JwtParser get() {
        // A new parser is built on every call.
        return Jwts.parser().keyLocator(keyLocator).build();
    }
}
