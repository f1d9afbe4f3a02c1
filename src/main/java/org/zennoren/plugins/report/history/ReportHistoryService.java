package org.zennoren.plugins.report.history;

import com.mongodb.client.model.Accumulators;
import com.mongodb.client.model.Aggregates;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Sorts;

import jakarta.inject.Inject;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bson.Document;
import org.graylog2.database.MongoCollection;
import org.graylog2.database.MongoCollections;

/**
 * Keeps every generation of every report in the "report_history" collection and answers each
 * report's last one.
 */
public class ReportHistoryService {
    public static final String COLLECTION_NAME = "report_history";
    private static final String FIELD_REPORT_ID = "report_id";
    private static final String FIELD_GENERATED_AT = "generated_at";
    private static final String FIELD_STATUS = "status";

    private final MongoCollection<ReportHistory> db;

    @Inject
    public ReportHistoryService(MongoCollections mongoCollections) {
        this.db = mongoCollections.collection(COLLECTION_NAME, ReportHistory.class);
    }

    public void save(ReportHistory history) {
        db.insertOne(history);
    }

    /** The time of each given report's last generation; a report never generated has no entry. */
    public Map<String, ZonedDateTime> findLastGeneratedForReports(Collection<String> reportIds) {
        final Map<String, ZonedDateTime> result = new HashMap<>();
        findLastForReports(reportIds).forEach((reportId, last) ->
                result.put(reportId, last.getDate(FIELD_GENERATED_AT).toInstant().atZone(ZoneOffset.UTC)));
        return result;
    }

    /** The status of each given report's last generation; a report never generated has no entry. */
    public Map<String, ReportStatus> findLastStatusForReports(Collection<String> reportIds) {
        final Map<String, ReportStatus> result = new HashMap<>();
        findLastForReports(reportIds).forEach((reportId, last) ->
                result.put(reportId, ReportStatus.valueOf(last.getString(FIELD_STATUS))));
        return result;
    }

    /** The newest entry of each report, by report id. */
    private Map<String, Document> findLastForReports(Collection<String> reportIds) {
        final Map<String, Document> result = new HashMap<>();
        db.aggregate(List.of(
                Aggregates.match(Filters.in(FIELD_REPORT_ID, reportIds)),
                Aggregates.sort(Sorts.descending(FIELD_GENERATED_AT)),
                Aggregates.group("$" + FIELD_REPORT_ID,
                        Accumulators.first(FIELD_GENERATED_AT, "$" + FIELD_GENERATED_AT),
                        Accumulators.first(FIELD_STATUS, "$" + FIELD_STATUS))
        ), Document.class).forEach(last -> result.put(last.getString("_id"), last));
        return result;
    }
}
