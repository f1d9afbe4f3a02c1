package org.zennoren.plugins.datawarehouse.iceberg.search;

import org.zennoren.plugins.views.search.engine.QueryBackend;

/**
 * The query backend of {@link IcebergBackendQuery} queries. Running them comes with the Iceberg data
 * path, which is not in this build.
 */
public class IcebergBackend implements QueryBackend {
}
