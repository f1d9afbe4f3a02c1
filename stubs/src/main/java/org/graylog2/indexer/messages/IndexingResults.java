// Host stand-in: the outcome of a bulk write to the search cluster.
package org.graylog2.indexer.messages;

import com.google.common.collect.ImmutableList;

public record IndexingResults(ImmutableList<IndexingError> errors) {
}
