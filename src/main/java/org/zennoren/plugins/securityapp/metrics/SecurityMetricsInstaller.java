package org.zennoren.plugins.securityapp.metrics;

/**
 * Made at start; the security metrics need no setup in the search cluster stand-in, so it does nothing.
 */
public class SecurityMetricsInstaller {
}
