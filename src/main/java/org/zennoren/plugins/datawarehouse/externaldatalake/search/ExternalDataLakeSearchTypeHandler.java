package org.zennoren.plugins.datawarehouse.externaldatalake.search;

import org.zennoren.plugins.views.search.SearchType;

/**
 * Runs one kind of search type on an external data lake, registered by the search type's name.
 */
public interface ExternalDataLakeSearchTypeHandler<S extends SearchType> {
}
