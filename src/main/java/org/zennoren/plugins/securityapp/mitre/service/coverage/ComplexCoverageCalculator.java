package org.zennoren.plugins.securityapp.mitre.service.coverage;

/**
 * Nothing in this build asks for a coverage, so it calculates none.
 */
public class ComplexCoverageCalculator implements CoverageCalculator {
}
