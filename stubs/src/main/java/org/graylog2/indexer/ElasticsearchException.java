// Host stand-in: an error answered by the search cluster stand-in.
package org.graylog2.indexer;

public class ElasticsearchException extends RuntimeException {
    public ElasticsearchException(String message) {
        super(message);
    }
}
