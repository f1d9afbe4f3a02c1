// Host stand-in: a log message: its fields, with the id under "_id" and the time under "timestamp".
package org.graylog2.plugin;

import java.util.Map;

import org.graylog2.standin.SearchCluster;
import org.joda.time.DateTime;

public class Message {
    private final Map<String, Object> fields;

    public Message(Map<String, Object> fields) {
        this.fields = fields;
    }

    public String getId() {
        return String.valueOf(fields.get("_id"));
    }

    public DateTime getTimestamp() {
        final Object timestamp = fields.get("timestamp");
        return timestamp instanceof DateTime dateTime ? dateTime : SearchCluster.timestamp(timestamp);
    }

    /** A message can be written when it has an id, a readable time and a non-empty "message" text. */
    public boolean isComplete() {
        return fields.get("_id") != null && getTimestamp() != null
                && fields.get("message") != null && !String.valueOf(fields.get("message")).isEmpty();
    }

    public Object getField(String name) {
        return fields.get(name);
    }

    public Map<String, Object> getFields() {
        return fields;
    }
}
