// Host stand-in: the check the host makes before a stream destination filter is created (the stand-in creates no such filters).
package org.graylog2.streams.filters;

public interface DestinationFilterCreationValidator {
}
