/*
 * Implements the data lake query service for the external engine, and every query fails at once.
 */
package org.zennoren.plugins.datawarehouse.externaldatalake.search;

import org.zennoren.plugins.datawarehouse.iceberg.query.DataLakeQueryResult;
import org.zennoren.plugins.datawarehouse.iceberg.query.DataLakeQueryService;
import org.zennoren.plugins.datawarehouse.iceberg.query.request.DataLakeQueryRequest;
import org.zennoren.plugins.views.search.Query;
import org.zennoren.plugins.views.search.SearchJob;

/**
 * Runs data lake queries on the external query engine, which is not in this build.
 */
public class ExternalDataLakeQueryService implements DataLakeQueryService {
    /**
     * Throws on every call, whatever arguments it gets; nothing is read from them.
     */
    @Override
    public DataLakeQueryResult query(final DataLakeQueryRequest request,
                                     final SearchJob searchJob,
                                     final Query associatedSearchApiQuery,
                                     final String associatedSearchTypeId) {
        // The exception is unchecked, so callers are not forced to catch it.
        throw new UnsupportedOperationException("Queries on the external data lake engine are not in this build");
    }
}
