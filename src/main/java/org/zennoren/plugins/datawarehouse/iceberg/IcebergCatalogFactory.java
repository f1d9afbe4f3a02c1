package org.zennoren.plugins.datawarehouse.iceberg;

import jakarta.inject.Inject;

import org.zennoren.plugins.datawarehouse.iceberg.io.IcebergIOFactory;
import org.graylog2.database.MongoConnection;

/**
 * Creates the Iceberg catalog of a backend, with the FileIO of the backend's storage type.
 */
public class IcebergCatalogFactory {
    private final MongoConnection mongoConnection;
    private final IcebergIOFactory ioFactory;

    @Inject
    public IcebergCatalogFactory(MongoConnection mongoConnection, IcebergIOFactory ioFactory) {
        this.mongoConnection = mongoConnection;
        this.ioFactory = ioFactory;
    }

    public IcebergCatalog create(DataLakeIcebergSettings settings) {
        return new IcebergCatalog(settings, ioFactory.create(settings), mongoConnection);
    }
}
