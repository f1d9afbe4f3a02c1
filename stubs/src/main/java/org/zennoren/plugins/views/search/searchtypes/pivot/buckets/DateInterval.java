// Host stand-in: a histogram interval, a quantity of a unit ("ms", "s", "m", "h", "d", "w", "M").
package org.zennoren.plugins.views.search.searchtypes.pivot.buckets;

public record DateInterval(Number getQuantity, String getUnit) {
}
