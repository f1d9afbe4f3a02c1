package org.zennoren.plugins.datawarehouse.iceberg.query.exceptions;

/**
 * Thrown when a data lake query runs past its deadline.
 */
public class QueryTimeoutException extends Exception {
    public QueryTimeoutException(final String message) {
        super(message);
    }
}
