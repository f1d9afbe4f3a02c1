package org.zennoren.plugins.report.render;

import jakarta.inject.Inject;

import java.util.Optional;

import org.graylog2.database.NotFoundException;
import org.graylog2.plugin.indexer.searches.timeranges.TimeRange;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.zennoren.plugins.report.api.ReportConfiguration;
import org.zennoren.plugins.report.configuration.ReportPluginConfiguration;

/**
 * One render of a stored report: as which user, at which time ("now" for its widgets), and with a
 * time range for all widgets or each widget's own.
 */
public record RenderReportRequest(ReportConfiguration report, String user, DateTime triggeredAt, Optional<TimeRange> timeRange) {

    /**
     * Loads the report and makes a request triggered now. Without a user the request runs as the
     * configured report system user.
     */
    public static class Factory {
        private final ReportGenerationService reportGenerationService;
        private final String reportUser;

        @Inject
        public Factory(ReportGenerationService reportGenerationService, ReportPluginConfiguration pluginConfiguration) {
            this.reportGenerationService = reportGenerationService;
            this.reportUser = pluginConfiguration.getUser();
        }

        public RenderReportRequest create(String reportId) throws NotFoundException {
            return create(reportId, Optional.empty(), reportUser);
        }

        public RenderReportRequest create(String reportId, String user) throws NotFoundException {
            return create(reportId, Optional.empty(), user);
        }

        public RenderReportRequest create(String reportId, Optional<TimeRange> timeRange, String user) throws NotFoundException {
            return new RenderReportRequest(reportGenerationService.getReportConfiguration(reportId), user, DateTime.now(DateTimeZone.UTC), timeRange);
        }
    }
}
