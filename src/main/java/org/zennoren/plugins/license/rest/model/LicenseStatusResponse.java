/*
 * Wraps a collection of license statuses as one response body. create is the same as the
 * constructor.
 */
package org.zennoren.plugins.license.rest.model;

import java.util.Collection;

import org.zennoren.plugins.license.api.LicenseStatus;

public record LicenseStatusResponse(Collection<LicenseStatus> status) {
    public static LicenseStatusResponse create(Collection<LicenseStatus> status) {
        return new LicenseStatusResponse(status);
    }
}
