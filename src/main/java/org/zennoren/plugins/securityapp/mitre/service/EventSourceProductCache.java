package org.zennoren.plugins.securityapp.mitre.service;

/**
 * The products that events come from, cached for the threat coverage; bound while the threat_coverage flag is on.
 */
public interface EventSourceProductCache {
}
