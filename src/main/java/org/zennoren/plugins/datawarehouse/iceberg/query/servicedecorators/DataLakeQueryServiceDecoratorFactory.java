/*
 * Builds the wrapper placed around a DataLakeQueryService. Each call to decorate wraps the given
 * service in a new JobStoringDataLakeQueryServiceDecorator. Every wrapper it builds shares the
 * injected job-state service and result mapper.
 */
package org.zennoren.plugins.datawarehouse.iceberg.query.servicedecorators;

import jakarta.inject.Inject;

import org.zennoren.plugins.datawarehouse.iceberg.query.DataLakeQueryService;
import org.zennoren.plugins.datawarehouse.iceberg.query.utils.DataLakeQueryResultToQueryResultMapper;
import org.zennoren.plugins.views.search.jobs.SearchJobStateService;

public class DataLakeQueryServiceDecoratorFactory {
    private final SearchJobStateService searchJobStateService;
    private final DataLakeQueryResultToQueryResultMapper dataLakeQueryResultToQueryResultMapper;

    @Inject
    public DataLakeQueryServiceDecoratorFactory(SearchJobStateService searchJobStateService,
                                                DataLakeQueryResultToQueryResultMapper dataLakeQueryResultToQueryResultMapper) {
        this.searchJobStateService = searchJobStateService;
        this.dataLakeQueryResultToQueryResultMapper = dataLakeQueryResultToQueryResultMapper;
    }

    /**
     * Returns a new wrapper on every call. Decorating the same service twice gives two separate
     * wrappers that store job state through the same collaborators.
     */
    public DataLakeQueryServiceDecorator decorate(DataLakeQueryService service) {
        return new JobStoringDataLakeQueryServiceDecorator(service, searchJobStateService, dataLakeQueryResultToQueryResultMapper);
    }
}
