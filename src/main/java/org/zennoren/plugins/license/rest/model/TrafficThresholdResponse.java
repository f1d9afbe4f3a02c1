/*
 * Wraps the kept traffic threshold warning as a response. state is nullable, so a response can say
 * that no warning is kept.
 */
package org.zennoren.plugins.license.rest.model;

import javax.annotation.Nullable;

import org.zennoren.plugins.license.drawdown.threshold.TrafficThresholdService;

public record TrafficThresholdResponse(@Nullable TrafficThresholdService.State state) {
    public static TrafficThresholdResponse create(@Nullable TrafficThresholdService.State state) {
        return new TrafficThresholdResponse(state);
    }
}
