package org.zennoren.plugins.datawarehouse.output;

import org.graylog2.streams.filters.DestinationFilterCreationValidator;

/**
 * The data lake's check of new stream destination filters.
 */
public class DataLakeFilterCreationValidator implements DestinationFilterCreationValidator {
}
