// Host stand-in: a log message: its fields, with the id under "_id" and the time under "timestamp".
package org.graylog2.plugin;

import java.util.Date;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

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
        return timestamp instanceof Date date ? new DateTime(date, DateTimeZone.UTC) : (DateTime) timestamp;
    }

    public Object getField(String name) {
        return fields.get(name);
    }

    public Map<String, Object> getFields() {
        return fields;
    }
}
