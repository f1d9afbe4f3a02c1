package org.zennoren.plugins.datawarehouse.iceberg.search;

import org.zennoren.plugins.views.search.SearchType;

/**
 * Runs one kind of search type on the data lake's Iceberg tables, registered by the search type's name.
 */
public interface IcebergSearchTypeHandler<S extends SearchType> {
}
