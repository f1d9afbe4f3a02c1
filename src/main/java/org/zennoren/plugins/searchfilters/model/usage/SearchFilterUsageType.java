package org.zennoren.plugins.searchfilters.model.usage;

/**
 * Where a search filter can be used.
 */
public enum SearchFilterUsageType {
    SEARCH, DASHBOARD_WIDGET, EVENT_DEFINITION, SIGMA_RULE
}
