package org.zennoren.plugins.datawarehouse.iceberg;

import org.apache.iceberg.Table;
import org.apache.iceberg.catalog.TableIdentifier;

/**
 * Loads an Iceberg table by its identifier, fresh on every call.
 */
public interface IcebergTableLoader {
    /**
     * @throws org.apache.iceberg.exceptions.NoSuchTableException when the table does not exist
     */
    Table loadTable(TableIdentifier identifier);
}
