package org.zennoren.plugins.datawarehouse.iceberg.query;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import org.apache.iceberg.BaseTable;
import org.apache.iceberg.HasTableOperations;
import org.apache.iceberg.Table;
import org.apache.iceberg.TableScan;
import org.apache.iceberg.catalog.TableIdentifier;
import org.apache.iceberg.exceptions.NoSuchTableException;
import org.graylog2.database.NotFoundException;
import org.zennoren.plugins.datawarehouse.CatalogEntry;
import org.zennoren.plugins.datawarehouse.DataLakeCatalogService;
import org.zennoren.plugins.datawarehouse.DataLakeRuntimeService;
import org.zennoren.plugins.datawarehouse.iceberg.IcebergCatalog;

/**
 * Gives the data lake query the Iceberg table of a stream: the table that the stream's catalog
 * entry names, loaded from the active backend's catalog. Its scans keep the column statistics of
 * the data files, which order the files of a query.
 */
@Singleton
public class DataLakeStreamTableProvider {
    private final DataLakeCatalogService catalogService;
    private final DataLakeRuntimeService runtimeService;

    @Inject
    public DataLakeStreamTableProvider(final DataLakeCatalogService catalogService,
                                       final DataLakeRuntimeService runtimeService) {
        this.catalogService = catalogService;
        this.runtimeService = runtimeService;
    }

    /**
     * @throws NotFoundException if the stream has no catalog entry with a table, no backend is
     *                           active, or the active catalog does not hold the table
     */
    public Table getTableFor(final String streamId) throws NotFoundException {
        final TableIdentifier identifier = catalogService.findByStreamId(streamId)
                .map(CatalogEntry::icebergTableIdentifier)
                .orElseThrow(() -> new NotFoundException("No Data Lake table found for stream " + streamId));
        final IcebergCatalog catalog = runtimeService.activeCatalog()
                .orElseThrow(() -> new NotFoundException("No active Data Lake backend to read the table of stream " + streamId));
        final Table table;
        try {
            table = catalog.loadTable(identifier);
        } catch (NoSuchTableException e) {
            throw new NotFoundException("Data Lake table " + identifier + " of stream " + streamId + " not found in the active backend");
        }
        if (table instanceof HasTableOperations withOperations) {
            return new BaseTable(withOperations.operations(), table.name()) {
                @Override
                public TableScan newScan() {
                    return super.newScan().includeColumnStats();
                }
            };
        }
        return table;
    }
}
