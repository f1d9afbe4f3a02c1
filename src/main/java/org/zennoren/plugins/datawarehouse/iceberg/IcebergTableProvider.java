package org.zennoren.plugins.datawarehouse.iceberg;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

/**
 * Hands the Iceberg writer the tables it writes stream data to. The table handling comes with the
 * Iceberg data path; in this build the runtime only passes it to the writer.
 */
@Singleton
public class IcebergTableProvider {
    @Inject
    public IcebergTableProvider() {
    }
}
