// Host stand-in: a search that the host keeps although no view references it.
package org.zennoren.plugins.views.search.db;

public record StaticReferencedSearch(String id) {
}
