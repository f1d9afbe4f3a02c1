package org.zennoren.plugins.archive.indexer;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

import org.graylog2.plugin.Message;
import org.graylog2.plugin.MessageFactory;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * One document of an index as archived: its fields, with the id under "_id" and the time under
 * "timestamp".
 */
public record IndexDocument(Map<String, Object> fields) {
    public static final String FIELD_TIMESTAMP = "timestamp";

    /** The search cluster's own way of writing a document time, beside ISO 8601. */
    private static final DateTimeFormatter TIMESTAMP_FORMAT = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss.SSS").withZoneUTC();

    /**
     * The document time, kept as a date, a time, epoch milliseconds or text; null when there is none.
     */
    @Nullable
    public DateTime getTimestamp() {
        final Object value = fields.get(FIELD_TIMESTAMP);
        if (value instanceof DateTime dateTime) {
            return dateTime.withZone(DateTimeZone.UTC);
        } else if (value instanceof Date date) {
            return new DateTime(date, DateTimeZone.UTC);
        } else if (value instanceof Number millis) {
            return new DateTime(millis.longValue(), DateTimeZone.UTC);
        } else if (value instanceof String text) {
            try {
                return TIMESTAMP_FORMAT.parseDateTime(text);
            } catch (IllegalArgumentException notClusterFormat) {
                return DateTime.parse(text).withZone(DateTimeZone.UTC);
            }
        }
        return null;
    }

    /**
     * A message of the document's fields, its time as a time.
     */
    public Message toMessage(MessageFactory messageFactory) {
        final Map<String, Object> messageFields = new LinkedHashMap<>(fields);
        final DateTime timestamp = getTimestamp();
        if (timestamp != null) {
            messageFields.put(FIELD_TIMESTAMP, timestamp);
        }
        return messageFactory.createMessage(messageFields);
    }
}
