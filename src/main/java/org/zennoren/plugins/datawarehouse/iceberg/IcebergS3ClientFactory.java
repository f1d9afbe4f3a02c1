package org.zennoren.plugins.datawarehouse.iceberg;

import software.amazon.awssdk.services.s3.S3Client;

/**
 * Creates the S3 client of an S3 backend's Iceberg file IO. The S3 backend is not in this build.
 */
public class IcebergS3ClientFactory {

    public S3Client create(DataLakeIcebergSettings settings) {
        throw new UnsupportedOperationException("S3 clients for Iceberg are not in this build");
    }
}
