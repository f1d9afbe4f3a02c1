// Host stand-in: a message found in an index.
package org.graylog2.plugin;

public record MessageSummary(String index, Message message) {
    public String getId() {
        return message.getId();
    }

    public Object getField(String name) {
        return message.getField(name);
    }
}
