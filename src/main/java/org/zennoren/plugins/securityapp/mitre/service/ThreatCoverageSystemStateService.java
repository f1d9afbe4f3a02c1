package org.zennoren.plugins.securityapp.mitre.service;

/**
 * The system state behind the threat coverage; bound while the threat_coverage flag is on.
 */
public interface ThreatCoverageSystemStateService {
}
