package org.zennoren.plugins.report.history;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;

import javax.annotation.Nullable;

import org.mongojack.Id;
import org.mongojack.ObjectId;

/**
 * One generation of a report: when it ended, how, and the error message of a failed one.
 */
public record ReportHistory(@Id @ObjectId @Nullable @JsonProperty("id") String id,
                            @JsonProperty("report_id") String reportId,
                            @JsonProperty("generated_at") ZonedDateTime generatedAt,
                            @JsonProperty("status") ReportStatus status,
                            @Nullable @JsonProperty("message") String message) {
    /** A generation of the report that ends now. */
    public static ReportHistory create(String reportId, ReportStatus status, @Nullable String message) {
        return new ReportHistory(null, reportId, ZonedDateTime.now(ZoneOffset.UTC), status, message);
    }
}
