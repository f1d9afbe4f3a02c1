/*
 * Writes tabular widget export results as CSV by filling in three hooks of ZipContainerRenderer:
 * the media type, the file suffix, and how one ExportTabularResultResponse is written to a stream.
 * The constructor only forwards its injected services to the superclass, and this class keeps no
 * state of its own.
 */
package org.zennoren.plugins.report.render.csv;

import jakarta.inject.Inject;

import java.io.IOException;
import java.io.OutputStream;

import org.zennoren.plugins.report.ReportSearchUser;
import org.zennoren.plugins.report.configuration.ReportPluginConfiguration;
import org.zennoren.plugins.report.render.FormatRendererHelper;
import org.zennoren.plugins.report.render.ZipContainerRenderer;
import org.zennoren.plugins.report.rest.WidgetExecutor;
import org.zennoren.plugins.views.search.searchtypes.export.CSVWriter;
import org.zennoren.plugins.views.search.searchtypes.export.ExportTabularResultResponse;
import org.graylog2.security.AccessTokenService;
import org.graylog2.shared.users.UserService;

class CSVRenderer extends ZipContainerRenderer {
    @Inject
    public CSVRenderer(WidgetExecutor widgetExecutor,
                       ReportPluginConfiguration reportingConfiguration,
                       UserService userService, ReportSearchUser.Factory searchUserFactory,
                       FormatRendererHelper formatRendererHelper,
                       AccessTokenService accessTokenService) {
        super(widgetExecutor, reportingConfiguration, userService, searchUserFactory, formatRendererHelper, accessTokenService);
    }

    @Override
    protected String getMediaType() {
        return "text/csv";
    }

    @Override
    protected String getFileSuffix() {
        return ".csv";
    }

    @Override
    protected void writeResults(final ExportTabularResultResponse widgetExportResponse, final OutputStream outputStream) throws IOException {
        // All formatting is left to CSVWriter.writeCsv, and this method neither opens nor closes
        // the stream, so the caller keeps control of it.
        CSVWriter.writeCsv(widgetExportResponse, outputStream);
    }
}
