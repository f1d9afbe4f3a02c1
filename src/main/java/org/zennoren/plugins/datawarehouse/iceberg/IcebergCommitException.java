package org.zennoren.plugins.datawarehouse.iceberg;

/**
 * A commit of written data to an Iceberg table failed; the data is not part of the table.
 */
public class IcebergCommitException extends RuntimeException {
    public IcebergCommitException(String message, Throwable cause) {
        super(message, cause);
    }
}
