package org.zennoren.plugins.datawarehouse.iceberg.query;

import org.zennoren.plugins.datawarehouse.iceberg.query.request.DataLakeQueryRequest;
import org.zennoren.plugins.views.search.Query;
import org.zennoren.plugins.views.search.SearchJob;
import org.graylog2.database.NotFoundException;

/**
 * Runs a data lake query for one search type of a search job.
 */
public interface DataLakeQueryService {
    /**
     * @param request                 the rows asked for
     * @param searchJob               the search job the query belongs to
     * @param associatedSearchApiQuery the search query that holds the search type
     * @param associatedSearchTypeId  the id of the search type the rows are for
     * @throws NotFoundException if the stream's table cannot be found
     */
    DataLakeQueryResult query(DataLakeQueryRequest request,
                              SearchJob searchJob,
                              Query associatedSearchApiQuery,
                              String associatedSearchTypeId) throws NotFoundException;
}
