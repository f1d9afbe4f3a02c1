package org.zennoren.plugins.datawarehouse.externaldatalake.search;

import org.zennoren.plugins.views.search.engine.QueryBackend;

/**
 * The query backend of {@link ExternalDataLakeBackendQuery} queries. Running them needs the external
 * query engine, which is not in this build.
 */
public class ExternalDataLakeBackend implements QueryBackend {
}
