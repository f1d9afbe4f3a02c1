// Host stand-in: a message read from the search cluster, with the index that holds it.
package org.graylog2.indexer.results;

import org.graylog2.plugin.Message;

public class ResultMessage {
    private final Message message;
    private final String index;

    public ResultMessage(Message message, String index) {
        this.message = message;
        this.index = index;
    }

    public Message getMessage() {
        return message;
    }

    public String getIndex() {
        return index;
    }
}
