// Host stand-in: a system notification, kept by the notification service in the "notifications" collection.
package org.graylog2.notifications;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.bson.Document;
import org.joda.time.DateTime;

public class Notification {
    /**
     * Only GENERIC is defined here, while the host's notification type enum holds many more types.
     */
    public enum Type {
        GENERIC
    }

    public enum Severity {
        NORMAL, URGENT
    }

    private final Document document;

    Notification(Date timestamp) {
        this.document = new Document("timestamp", timestamp).append("details", new LinkedHashMap<String, Object>());
    }

    public Notification addTimestamp(DateTime timestamp) {
        document.put("timestamp", timestamp.toDate());
        return this;
    }

    public Notification addType(Type type) {
        document.put("type", type.name().toLowerCase(Locale.ROOT));
        return this;
    }

    public Notification addKey(String key) {
        document.put("key", key);
        return this;
    }

    public Notification addSeverity(Severity severity) {
        document.put("severity", severity.name().toLowerCase(Locale.ROOT));
        return this;
    }

    @SuppressWarnings("unchecked")
    public Notification addDetail(String name, Object value) {
        ((Map<String, Object>) document.get("details")).put(name, value);
        return this;
    }

    Document asDocument() {
        return document;
    }
}
