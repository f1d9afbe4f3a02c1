package org.zennoren.plugins.license.api;

import java.net.URI;

/**
 * Subjects under which licences are kept and looked up.
 */
public final class LicenseConstants {
    public static final URI LICENSE_ENTERPRISE_URI = URI.create("/license/enterprise");
    public static final URI LICENSE_SECURITY_URI = URI.create("/license/security");

    private LicenseConstants() {
    }
}
