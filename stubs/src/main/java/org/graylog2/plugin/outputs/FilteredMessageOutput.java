// Host stand-in: an output registered with addFilteredMessageOutput, to which the output stage hands batches of messages.
package org.graylog2.plugin.outputs;

import java.util.List;

public interface FilteredMessageOutput {
    void writeFiltered(List<FilteredMessage> messages) throws Exception;
}
