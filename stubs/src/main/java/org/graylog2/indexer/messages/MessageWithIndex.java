// Host stand-in: a message and the index set it is written to.
package org.graylog2.indexer.messages;

import org.graylog2.indexer.IndexSet;

public record MessageWithIndex(ImmutableMessage message, IndexSet indexSet) {
}
