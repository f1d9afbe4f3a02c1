package org.zennoren.plugins.datawarehouse.externaldatalake.info;

/**
 * Distinguishes internal Data Lakes from external ones.
 */
public enum DataLakeType {
    /**
     * Serialized by constant name into the "type" field; renaming one changes the JSON clients
     * see.
     */
    INTERNAL,
    EXTERNAL
}
