// Host stand-in: the time range of a search.
package org.graylog2.plugin.indexer.searches.timeranges;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import org.joda.time.DateTime;

/**
 * Unlike the host, this stub knows no "keyword" range type.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
@JsonSubTypes({@JsonSubTypes.Type(value = RelativeRange.class, name = "relative"),
        @JsonSubTypes.Type(value = AbsoluteRange.class, name = "absolute")})
public interface TimeRange {
    DateTime getFrom();

    DateTime getTo();
}
