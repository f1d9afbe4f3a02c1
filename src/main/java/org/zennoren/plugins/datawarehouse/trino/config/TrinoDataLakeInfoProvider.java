/*
 * Describes the one Trino data lake to the rest of the plugin and lists which of its table columns
 * can be filtered on. Availability comes from reading the catalogs through TrinoSchemaService and
 * looking for the fixed catalog name. Filterable fields are the table's columns, with row fields
 * already expanded, mapped to Java classes by SQLTypeMapper. Errors become an unavailable entry or
 * an empty list rather than an exception.
 */
package org.zennoren.plugins.datawarehouse.trino.config;

import jakarta.inject.Inject;

import java.util.Arrays;
import java.util.List;

import org.zennoren.plugins.datawarehouse.externaldatalake.info.DataLakeInfo;
import org.zennoren.plugins.datawarehouse.externaldatalake.info.DataLakeInfoProvider;
import org.zennoren.plugins.datawarehouse.externaldatalake.info.DataLakeStorageType;
import org.zennoren.plugins.datawarehouse.externaldatalake.info.DataLakeType;
import org.zennoren.plugins.datawarehouse.rest.FilterTypeInfo;
import org.zennoren.plugins.datawarehouse.trino.schema.Column;
import org.zennoren.plugins.datawarehouse.trino.schema.SQLTypeMapper;
import org.zennoren.plugins.datawarehouse.trino.schema.TrinoSchemaService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static org.zennoren.plugins.datawarehouse.trino.config.HardcodedTrinoConstants.HARDCODED_TRINO_DATA_LAKE_CATALOG;
import static org.zennoren.plugins.datawarehouse.trino.config.HardcodedTrinoConstants.HARDCODED_TRINO_DATA_LAKE_ID;
import static org.zennoren.plugins.datawarehouse.trino.config.HardcodedTrinoConstants.HARDCODED_TRINO_DATA_LAKE_TITLE;

public class TrinoDataLakeInfoProvider implements DataLakeInfoProvider {

    private static final Logger LOG = LoggerFactory.getLogger(TrinoDataLakeInfoProvider.class);

    private final TrinoSchemaService trinoSchemaService;
    private final SQLTypeMapper sqlTypeMapper;

    @Inject
    public TrinoDataLakeInfoProvider(TrinoSchemaService trinoSchemaService,
                                     SQLTypeMapper sqlTypeMapper) {
        this.trinoSchemaService = trinoSchemaService;
        this.sqlTypeMapper = sqlTypeMapper;
    }

    @Override
    public List<DataLakeInfo> getDataLakesInfo() {
        // Opens a Trino connection on every call, because availability is checked again each time.
        return List.of(hardcodedExternalTrinoConnectionInfo());
    }

    @Override
    public List<FilterTypeInfo> getFilterableFields(String dataLakeId, String tableId) {
        if (HARDCODED_TRINO_DATA_LAKE_ID.equals(dataLakeId)) {
            // Expects catalog.schema.table, the form Table.getTableId builds; the dot is escaped
            // because split takes a regex. For example, "cat.sch.tbl" gives three parts, while
            // "a.b.c.d" gives four and is rejected.
            String[] split = tableId.split("\\.");

            if (split.length == 3) {
                try {
                    List<Column> columns = trinoSchemaService.showColumns(dataLakeId, split[0], split[1], split[2]);

                    // The mapper returns null for types it cannot resolve, and such columns are
                    // dropped, so they are not offered as filters.
                    return columns.stream()
                            .map((Column column) ->
                                    new FilterTypeInfo(
                                            column.column(),
                                            sqlTypeMapper.mapSqlTypeToJavaType(column.type()),
                                            false,
                                            false)
                            )
                            .filter(filterTypeInfo -> filterTypeInfo.clazz() != null)
                            .toList();
                } catch (Exception ex) {
                    LOG.error("Failed to obtain columns for table :" + tableId, ex);
                }
            } else {
                LOG.error("Incorrect table identifier : " + tableId);
            }
        }

        return List.of();
    }

    private DataLakeInfo hardcodedExternalTrinoConnectionInfo() {
        try {
            // The boolean argument is true only when the catalog list contains the fixed catalog
            // name.
            return new DataLakeInfo(
                    HARDCODED_TRINO_DATA_LAKE_ID,
                    DataLakeType.EXTERNAL,
                    HARDCODED_TRINO_DATA_LAKE_TITLE,
                    Arrays.asList(trinoSchemaService.showCatalogs(HARDCODED_TRINO_DATA_LAKE_ID))
                            .contains(HARDCODED_TRINO_DATA_LAKE_CATALOG),
                    DataLakeStorageType.AWS_SEC_DATA_LAKE
            );
        } catch (Exception ex) {
            // Any failure, such as an unreachable server, yields the same entry with the flag
            // false, so getDataLakesInfo always returns exactly one entry.
            return new DataLakeInfo(
                    HARDCODED_TRINO_DATA_LAKE_ID,
                    DataLakeType.EXTERNAL,
                    HARDCODED_TRINO_DATA_LAKE_TITLE,
                    false,
                    DataLakeStorageType.AWS_SEC_DATA_LAKE
            );
        }
    }
}
