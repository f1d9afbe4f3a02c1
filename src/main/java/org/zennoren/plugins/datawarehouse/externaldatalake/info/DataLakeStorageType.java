package org.zennoren.plugins.datawarehouse.externaldatalake.info;

/**
 * Different data lake technologies for storing data
 */
public enum DataLakeStorageType {
    /**
     * Jackson serializes these by constant name into "storage_type", so renaming one changes the
     * API.
     */
    ICEBERG,
    AWS_SEC_DATA_LAKE
}
