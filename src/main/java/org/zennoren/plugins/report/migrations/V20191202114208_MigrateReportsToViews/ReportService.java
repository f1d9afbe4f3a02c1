/*
 * Reads and rewrites documents of the reports collection as Report objects, so the views migration
 * can stream every report and replace each one by its id.
 */
package org.zennoren.plugins.report.migrations.V20191202114208_MigrateReportsToViews;

import com.mongodb.client.result.UpdateResult;

import jakarta.inject.Inject;

import java.util.stream.Stream;

import org.graylog2.database.MongoCollection;
import org.graylog2.database.MongoCollections;
import org.graylog2.database.utils.MongoUtils;

public class ReportService {
    private static final String COLLECTION_NAME = "reports";

    private final MongoCollection<Report> db;

    @Inject
    ReportService(MongoCollections mongoCollections) {
        this.db = mongoCollections.collection(COLLECTION_NAME, Report.class);
    }

    Stream<Report> streamAll() {
        return MongoUtils.stream(db.find());
    }

    boolean update(Report report) {
        UpdateResult result = db.replaceOne(MongoUtils.idEq(report.id()), report);
        // The report counts as updated only when the stored document actually changed. A missing
        // id or an identical replacement gives false.
        return result.getModifiedCount() > 0L;
    }
}
