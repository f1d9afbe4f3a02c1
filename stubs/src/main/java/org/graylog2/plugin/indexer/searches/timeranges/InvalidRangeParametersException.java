// Host stand-in: a time range whose parameters are invalid.
package org.graylog2.plugin.indexer.searches.timeranges;

public class InvalidRangeParametersException extends Exception {
    public InvalidRangeParametersException(String message) {
        super(message);
    }
}
