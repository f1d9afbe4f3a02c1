// Host stand-in: makes messages from their fields; a message without an id gets a new one.
package org.graylog2.plugin;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class MessageFactory {
    public Message createMessage(Map<String, Object> fields) {
        final Map<String, Object> messageFields = new HashMap<>(fields);
        messageFields.putIfAbsent("_id", UUID.randomUUID().toString());
        return new Message(messageFields);
    }
}
