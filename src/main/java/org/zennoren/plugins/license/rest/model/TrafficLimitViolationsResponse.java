/*
 * Wraps the stored traffic limit violation state as a response. state is nullable, so a response
 * can carry no state at all.
 */
package org.zennoren.plugins.license.rest.model;

import javax.annotation.Nullable;

import org.zennoren.plugins.license.violations.TrafficLimitViolationService;

public record TrafficLimitViolationsResponse(@Nullable TrafficLimitViolationService.State state) {
    public static TrafficLimitViolationsResponse create(@Nullable TrafficLimitViolationService.State state) {
        return new TrafficLimitViolationsResponse(state);
    }
}
