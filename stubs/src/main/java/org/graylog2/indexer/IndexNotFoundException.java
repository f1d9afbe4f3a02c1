// Host stand-in: the search cluster stand-in holds no index that the request names.
package org.graylog2.indexer;

public class IndexNotFoundException extends ElasticsearchException {
    public IndexNotFoundException(String message) {
        super(message);
    }
}
