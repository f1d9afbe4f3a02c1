package org.zennoren.plugins.datatiering.hotwarm;

/**
 * The "hot_warm" data tiering of an index set.
 */
public record HotWarmDataTieringConfig() {
}
