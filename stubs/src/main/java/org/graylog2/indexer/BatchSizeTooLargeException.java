// Host stand-in: the search cluster refused a batch of a scroll or bulk request as too large.
package org.graylog2.indexer;

public class BatchSizeTooLargeException extends ElasticsearchException {
    public BatchSizeTooLargeException(String message) {
        super(message);
    }
}
