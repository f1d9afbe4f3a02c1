// Host stand-in: a message in the output stage, with its streams and the destinations (e.g. "indexer", "data-warehouse") left for it.
package org.graylog2.plugin.outputs;

import java.util.Collection;
import java.util.Set;

import org.graylog2.plugin.Message;
import org.graylog2.plugin.streams.Stream;

public record FilteredMessage(Message message, Collection<Stream> streams, Set<String> destinations) {
    /** The destination of messages that go into the search indices. */
    public static final String INDEXER = "indexer";
}
