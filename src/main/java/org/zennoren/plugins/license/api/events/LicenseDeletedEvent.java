package org.zennoren.plugins.license.api.events;

import org.zennoren.plugins.license.api.License;

/**
 * Wraps a deleted license in an event record; create is a plain factory for it.
 */
public record LicenseDeletedEvent(License license) {
    public static LicenseDeletedEvent create(License license) {
        return new LicenseDeletedEvent(license);
    }
}
