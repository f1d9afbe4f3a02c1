// Host stand-in: a message handed to the search cluster for writing, its fields read-only.
package org.graylog2.indexer.messages;

import java.util.Collections;
import java.util.Map;

import org.graylog2.plugin.Message;

public final class ImmutableMessage {
    private final Message message;

    private ImmutableMessage(Message message) {
        this.message = message;
    }

    public static ImmutableMessage wrap(Message message) {
        return new ImmutableMessage(message);
    }

    public String getId() {
        return message.getId();
    }

    public Map<String, Object> getFields() {
        return Collections.unmodifiableMap(message.getFields());
    }
}
