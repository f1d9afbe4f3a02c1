// Host stand-in: the cluster's traffic counters, read from the "traffic" collection ({bucket: date, input, output, decoded}).
package org.graylog2.system.traffic;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;

import jakarta.inject.Inject;

import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import org.bson.Document;
import org.graylog2.database.MongoConnection;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;

public class TrafficCounterService {
    public enum Interval { HOURLY, DAILY }

    private final MongoCollection<Document> collection;

    @Inject
    public TrafficCounterService(MongoConnection mongoConnection) {
        this.collection = mongoConnection.getMongoDatabase().getCollection("traffic");
    }

    /** Sums the counters per day or hour, from the start of the day the duration reaches back to, up to now or to the start of today. */
    public TrafficHistogram clusterTrafficOfLastDays(Duration duration, Interval interval, boolean includeToday) {
        final DateTime now = DateTime.now(DateTimeZone.UTC);
        final DateTime to = includeToday ? now : now.withTimeAtStartOfDay();
        final DateTime from = now.minus(duration).withTimeAtStartOfDay();
        final Map<DateTime, Long> input = new TreeMap<>();
        final Map<DateTime, Long> output = new TreeMap<>();
        final Map<DateTime, Long> decoded = new TreeMap<>();
        for (Document doc : collection.find(Filters.and(Filters.gte("bucket", from.toDate()), Filters.lte("bucket", to.toDate())))) {
            final DateTime bucket = new DateTime(doc.get("bucket", Date.class), DateTimeZone.UTC);
            final DateTime key = interval == Interval.DAILY ? bucket.withTimeAtStartOfDay() : bucket.hourOfDay().roundFloorCopy();
            input.merge(key, ((Number) doc.get("input", 0L)).longValue(), Long::sum);
            output.merge(key, ((Number) doc.get("output", 0L)).longValue(), Long::sum);
            decoded.merge(key, ((Number) doc.get("decoded", 0L)).longValue(), Long::sum);
        }
        return new TrafficHistogram(from, to, input, output, decoded);
    }

    public record TrafficHistogram(DateTime from, DateTime to, Map<DateTime, Long> input, Map<DateTime, Long> output,
                                   Map<DateTime, Long> decoded) {
    }
}
