package org.zennoren.plugins.datawarehouse.iceberg.query.progress;

import com.google.inject.assistedinject.Assisted;

import org.zennoren.plugins.datawarehouse.iceberg.query.request.DataLakeQueryRequest;
import org.zennoren.plugins.views.search.Query;

/**
 * Makes the progress listener of one data lake query run for a search type of a search job.
 */
public interface QueryProgressListenerFactory {
    QueryProgressListener create(@Assisted("searchJobId") String searchJobId,
                                 Query query,
                                 @Assisted("searchTypeId") String searchTypeId,
                                 DataLakeQueryRequest request);
}
