/*
 * Holds the filter part of a security events search as it arrives from JSON. The compact
 * constructor replaces every null component with an empty set or an empty Optional, so code that
 * reads the filter never has to check for null. The nested Alerts enum mirrors the alerts modes of
 * the events search and converts to them by name.
 */
package org.zennoren.plugins.securityapp.events.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Optional;
import java.util.Set;

import org.zennoren.events.search.EventsSearchFilter;
import org.zennoren.plugins.securityapp.events.model.SecurityEvent;

/**
 * The filter of a security events search; a missing set filters nothing.
 */
public record SecurityEventsFilter(@JsonProperty("alerts") Optional<Alerts> alerts,
                                   @JsonProperty("status") Set<SecurityEvent.Status> status,
                                   @JsonProperty("owner") Set<String> owner,
                                   @JsonProperty("event_definitions") Set<String> eventDefinitions,
                                   @JsonProperty("priority") Set<String> priority,
                                   @JsonProperty("mitre_categories") Set<String> mitreCategories,
                                   @JsonProperty("associated_assets") Set<String> associatedAssets,
                                   @JsonProperty("risk_score") Optional<Integer> riskScore) {
    /**
     * Jackson leaves an absent property null, and each one becomes Set.of() or Optional.empty()
     * here. For example, an omitted "owner" arrives as an empty set and filters nothing. A set
     * filled in this way is immutable, so callers can't add to it.
     */
    public SecurityEventsFilter {
        alerts = alerts == null ? Optional.empty() : alerts;
        status = status == null ? Set.of() : status;
        owner = owner == null ? Set.of() : owner;
        eventDefinitions = eventDefinitions == null ? Set.of() : eventDefinitions;
        priority = priority == null ? Set.of() : priority;
        mitreCategories = mitreCategories == null ? Set.of() : mitreCategories;
        associatedAssets = associatedAssets == null ? Set.of() : associatedAssets;
        riskScore = riskScore == null ? Optional.empty() : riskScore;
    }

    /**
     * Passes null for all eight components and relies on the compact constructor to turn each one
     * into its empty default.
     */
    public static SecurityEventsFilter empty() {
        return new SecurityEventsFilter(null, null, null, null, null, null, null, null);
    }

    public enum Alerts {
        INCLUDE, EXCLUDE, ONLY;

        /**
         * Converts by constant name, so every constant here needs a counterpart of the same name
         * in EventsSearchFilter.Alerts. If a name has no match, valueOf throws
         * IllegalArgumentException.
         */
        public EventsSearchFilter.Alerts toAlerts() {
            return EventsSearchFilter.Alerts.valueOf(name());
        }
    }
}
