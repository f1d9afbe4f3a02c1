/*
 * Hooks license checks into REST setup. As each resource method is configured, configure looks up
 * the RequiresLicense annotation that applies to it and, if there is one, registers a request
 * filter for that method only. The filter is an inner class, so every filter shares the feature's
 * single license manager. On each request it asks the manager about the annotation's subject and,
 * when the answer is no, aborts with a JSON body holding type and message, so the resource method
 * never runs.
 */
package org.zennoren.plugins.license;

import jakarta.annotation.Priority;
import jakarta.inject.Inject;
import jakarta.ws.rs.Priorities;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerRequestFilter;
import jakarta.ws.rs.container.DynamicFeature;
import jakarta.ws.rs.container.ResourceInfo;
import jakarta.ws.rs.core.FeatureContext;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.net.URI;
import java.util.Map;

import org.zennoren.plugins.license.api.LicenseManager;
import org.zennoren.plugins.license.api.annotation.RequiresLicense;

/**
 * Refuses requests to a @RequiresLicense method, or to any method of a @RequiresLicense class,
 * with the annotation's message (HTTP 402) while its subject has no valid license.
 */
public class CheckLicenseDynamicFeature implements DynamicFeature {
    private final LicenseManager licenseManager;

    @Inject
    public CheckLicenseDynamicFeature(LicenseManager licenseManager) {
        this.licenseManager = licenseManager;
    }

    @Override
    public void configure(ResourceInfo resourceInfo, FeatureContext context) {
        // A method annotation wins outright: if both the method and its class carry one, the
        // class's subject and message are ignored.
        final RequiresLicense requiresLicense = resourceInfo.getResourceMethod().isAnnotationPresent(RequiresLicense.class)
                ? resourceInfo.getResourceMethod().getAnnotation(RequiresLicense.class)
                : resourceInfo.getResourceClass().getAnnotation(RequiresLicense.class);
        // Unannotated methods get no filter at all, so they cost nothing per request.
        if (requiresLicense != null) {
            context.register(new LicenseCheckFilter(requiresLicense));
        }
    }

    /**
     * Request filters run in ascending priority order, so AUTHORIZATION + 1 places this check just
     * after the authorization filters.
     */
    @Priority(Priorities.AUTHORIZATION + 1)
    private class LicenseCheckFilter implements ContainerRequestFilter {
        private final RequiresLicense requiresLicense;

        LicenseCheckFilter(RequiresLicense requiresLicense) {
            this.requiresLicense = requiresLicense;
        }

        @Override
        public void filter(ContainerRequestContext requestContext) {
            // The subject string is parsed on every request; URI.create throws
            // IllegalArgumentException for a malformed subject.
            if (!licenseManager.hasValidLicense(URI.create(requiresLicense.subject()))) {
                requestContext.abortWith(Response.status(Response.Status.PAYMENT_REQUIRED)
                        .type(MediaType.APPLICATION_JSON)
                        .entity(Map.of("type", "ApiError", "message", requiresLicense.message()))
                        .build());
            }
        }
    }
}
