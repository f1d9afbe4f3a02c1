package org.zennoren.plugins.datawarehouse.externaldatalake.info;

import java.util.List;

import org.zennoren.plugins.datawarehouse.rest.FilterTypeInfo;

/**
 * Plugins that want to register a new Data Lake must implement this interface and register
 * it as an injectable <code>Set&lt;DataLakeInfoProvider&gt;</code>.
 */
public interface DataLakeInfoProvider {

        /**
         * Returns information about all available Data Lakes.
         * @return the information about available Data Lakes
         */
        List<DataLakeInfo> getDataLakesInfo();

        /**
         * Returns the filterable fields (columns) for a given table.
         * @param dataLakeId the Data Lake ID
         * @param tableId the Data Lake table ID
         * @return the list of filterable fields (columns)
         */
        List<FilterTypeInfo> getFilterableFields(String dataLakeId, String tableId);
}
