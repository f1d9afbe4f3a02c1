// Host stand-in: adds search types to the host's event queries.
package org.zennoren.events.search;

public interface EventQuerySearchTypeSupplier {
}
