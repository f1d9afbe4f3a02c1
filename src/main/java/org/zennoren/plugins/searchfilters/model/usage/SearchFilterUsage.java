package org.zennoren.plugins.searchfilters.model.usage;

/**
 * One entity that uses a search filter.
 */
public record SearchFilterUsage(String id, String title, SearchFilterUsageType type) {
}
