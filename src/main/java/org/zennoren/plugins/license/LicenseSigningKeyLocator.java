package org.zennoren.plugins.license;

import io.jsonwebtoken.LocatorAdapter;

import java.security.Key;

/**
 * Locates the key that license tokens are verified with. This build holds no signing key, so it
 * locates none and every token fails verification.
 */
public class LicenseSigningKeyLocator extends LocatorAdapter<Key> {
}
