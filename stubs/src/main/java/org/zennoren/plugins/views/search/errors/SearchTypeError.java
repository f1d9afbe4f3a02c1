// Host stand-in: a search error of one search type of a query.
package org.zennoren.plugins.views.search.errors;

import org.zennoren.plugins.views.search.Query;

public record SearchTypeError(Query query, String searchTypeId, String description) implements SearchError {
}
