// Host stand-in: a document that the search cluster refused to index, and why.
package org.graylog2.indexer.messages;

public record IndexingError(String index, String id, String errorMessage) {
}
