// Host stand-in: a stream of the host, a document of the "streams" collection.
package org.graylog2.plugin.streams;

import org.graylog2.plugin.database.Persisted;

public interface Stream extends Persisted {
    String getTitle();

    /** How a stream's rules combine. */
    enum MatchingType {
        AND, OR;

        public static final MatchingType DEFAULT = AND;
    }
}
