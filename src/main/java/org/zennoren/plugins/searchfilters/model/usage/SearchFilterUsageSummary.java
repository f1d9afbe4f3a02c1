package org.zennoren.plugins.searchfilters.model.usage;

/**
 * How many entities of each kind use a search filter.
 */
public record SearchFilterUsageSummary(long searches, long dashboardWidgets, long eventDefinitions, long sigmaRules) {
}
