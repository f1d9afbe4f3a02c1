package org.zennoren.plugins.securityapp.mitre.service.coverage;

/**
 * Calculates the threat coverage; bound while the threat_coverage flag is on.
 */
public interface CoverageCalculator {
}
