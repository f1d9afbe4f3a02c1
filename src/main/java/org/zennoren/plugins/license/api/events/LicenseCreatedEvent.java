package org.zennoren.plugins.license.api.events;

import org.zennoren.plugins.license.api.License;

/**
 * Wraps a newly created license in an event record; create is a plain factory for it.
 */
public record LicenseCreatedEvent(License license) {
    public static LicenseCreatedEvent create(License license) {
        return new LicenseCreatedEvent(license);
    }
}
