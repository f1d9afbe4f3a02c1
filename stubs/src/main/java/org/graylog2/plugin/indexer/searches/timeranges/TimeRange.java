// Host stand-in: the time range of a search.
package org.graylog2.plugin.indexer.searches.timeranges;

import org.joda.time.DateTime;

public interface TimeRange {
    DateTime getFrom();

    DateTime getTo();
}
