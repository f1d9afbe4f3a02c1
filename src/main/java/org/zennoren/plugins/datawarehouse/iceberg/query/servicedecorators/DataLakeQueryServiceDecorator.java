package org.zennoren.plugins.datawarehouse.iceberg.query.servicedecorators;

import org.zennoren.plugins.datawarehouse.iceberg.query.DataLakeQueryService;

/**
 * A {@link DataLakeQueryService} that wraps another {@link DataLakeQueryService} and adds cross-cutting logic to it.
 */
public interface DataLakeQueryServiceDecorator extends DataLakeQueryService {
}
