/*
 * Describes the single built-in Iceberg-backed data lake to the generic data lake listing and
 * answers filterable-field lookups for it. getDataLakesInfo always returns a one-element list
 * built by getInternalDataLakeInfo, whose active flag mirrors backendService.isEnabled() at the
 * moment of each call. getFilterableFields delegates to dataLakeService only for the internal id
 * and returns an empty list for any other id.
 */
package org.zennoren.plugins.datawarehouse.iceberg.info;

import jakarta.inject.Inject;

import java.util.List;

import org.zennoren.plugins.datawarehouse.DataLakeBackendService;
import org.zennoren.plugins.datawarehouse.DataLakeService;
import org.zennoren.plugins.datawarehouse.externaldatalake.info.DataLakeInfo;
import org.zennoren.plugins.datawarehouse.externaldatalake.info.DataLakeInfoProvider;
import org.zennoren.plugins.datawarehouse.externaldatalake.info.DataLakeStorageType;
import org.zennoren.plugins.datawarehouse.externaldatalake.info.DataLakeType;
import org.zennoren.plugins.datawarehouse.rest.FilterTypeInfo;

public class InternalDataLakeInfoProvider implements DataLakeInfoProvider {

    /**
     * The only id getFilterableFields answers for; every other id gets an empty list.
     */
    public static final String INTERNAL_DATA_LAKE_ID = "__internal_data_lake__";
    public static final String INTERNAL_DATA_LAKE_TITLE = "Internal Data Lake";

    private final DataLakeBackendService backendService;
    private final DataLakeService dataLakeService;

    @Inject
    public InternalDataLakeInfoProvider(DataLakeBackendService backendService, DataLakeService dataLakeService) {
        this.backendService = backendService;
        this.dataLakeService = dataLakeService;
    }

    @Override
    public List<DataLakeInfo> getDataLakesInfo() {
        // The enabled state is read on every call and not cached, so the listing follows the
        // backend's current state.
        return List.of(getInternalDataLakeInfo(backendService.isEnabled()));
    }

    @Override
    public List<FilterTypeInfo> getFilterableFields(final String dataLakeId, final String tableId) {
        // Calling equals on the constant means a null dataLakeId falls through to the empty list
        // instead of failing; tableId is not consulted.
        if (INTERNAL_DATA_LAKE_ID.equals(dataLakeId)) {
            return dataLakeService.getFilterableFields();
        }
        return List.of();
    }

    private DataLakeInfo getInternalDataLakeInfo(boolean active) {
        return new DataLakeInfo(INTERNAL_DATA_LAKE_ID, DataLakeType.INTERNAL, INTERNAL_DATA_LAKE_TITLE, active,
                DataLakeStorageType.ICEBERG);
    }

}
