package org.zennoren.plugins.datawarehouse.iceberg.actions;

/**
 * An Iceberg maintenance action stopped because its job was cancelled.
 */
public class IcebergActionCancelledException extends RuntimeException {
    public IcebergActionCancelledException(String message) {
        super(message);
    }
}
