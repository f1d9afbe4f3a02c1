package org.zennoren.plugins.securityapp.sigma.rest;

import java.util.List;
import java.util.Set;

import org.zennoren.plugins.securityapp.sigma.rules.Level;
import org.zennoren.plugins.securityapp.sigma.rules.Status;

/**
 * The distinct levels, statuses and enabled states of the stored rules.
 */
public record SigmaRuleFilterOptions(List<Level> level, List<Status> status, Set<Boolean> enabled) {
}
