package org.zennoren.plugins.securityapp.sigma.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Set;

import javax.annotation.Nullable;

/**
 * The values a client may filter the rule list by; a field not asked for is null.
 */
public record SigmaRuleFilterOptionsSummary(@Nullable @JsonProperty("type") Set<String> type,
                                            @Nullable @JsonProperty("level") Set<String> level,
                                            @Nullable @JsonProperty("status") Set<String> status,
                                            @Nullable @JsonProperty("enabled") Set<Boolean> enabled) {
    public static SigmaRuleFilterOptionsSummary emptyFilterOptions() {
        return new SigmaRuleFilterOptionsSummary(Set.of(), Set.of(), Set.of(), Set.of());
    }
}
