package org.zennoren.plugins.report.api;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nullable;

import org.zennoren.plugins.report.history.ReportStatus;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * A report as the report list shows it: its texts, when it was created and last generated, the
 * outcome of that generation and who owns it. A report never generated has no time and status.
 */
public record ReportSummaryDTO(@JsonProperty("id") String id,
                               @JsonProperty("title") String title,
                               @Nullable @JsonProperty("subtitle") String subtitle,
                               @Nullable @JsonProperty("description") String description,
                               @Nullable @JsonProperty("timezone") String timezone,
                               @JsonProperty("created_at") DateTime createdAt,
                               @Nullable @JsonProperty("last_generated_at") DateTime lastGeneratedAt,
                               @JsonProperty("owner_id") String ownerId,
                               @JsonProperty("owner_full_name") String ownerFullName,
                               @Nullable @JsonProperty("status") ReportStatus status) {
    public static ReportSummaryDTO create(ReportConfiguration report,
                                          @Nullable DateTime lastGeneratedAt,
                                          ReportFrontendService.UserName owner,
                                          @Nullable ReportStatus status) {
        return new ReportSummaryDTO(report.id(), report.title(), report.subtitle(), report.description(),
                report.timezone().map(DateTimeZone::getID).orElse(null), report.createdAt(), lastGeneratedAt,
                owner.id(), owner.fullName(), status);
    }
}
