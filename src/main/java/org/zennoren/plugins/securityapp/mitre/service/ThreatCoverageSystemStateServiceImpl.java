package org.zennoren.plugins.securityapp.mitre.service;

/**
 * Nothing in this build asks for the state, so it holds nothing.
 */
public class ThreatCoverageSystemStateServiceImpl implements ThreatCoverageSystemStateService {
}
