package org.zennoren.plugins.datawarehouse.iceberg.query;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import org.apache.iceberg.Table;
import org.graylog2.database.NotFoundException;

/**
 * Gives the data lake query the Iceberg table of a stream. Reading tables comes with the Iceberg data
 * path, which is not in this build.
 */
@Singleton
public class DataLakeStreamTableProvider {
    @Inject
    public DataLakeStreamTableProvider() {
    }

    /**
     * @throws NotFoundException if the stream has no table
     */
    public Table getTableFor(final String streamId) throws NotFoundException {
        throw new UnsupportedOperationException("Reading the data lake table of a stream is not in this build");
    }
}
