/*
 * Builds an Excel workbook from a report's widget results, one worksheet per pivot or message-list
 * result, and returns it as a temporary file asset. fetch opens a web session for the requesting
 * user and builds an ExecutionState from the trigger time, the optional time range and the
 * report's parameter values. It then runs the widgets in chunks, pairs each result with its widget
 * and attaches titles. renderResults and renderResult then write the sheets. The session is
 * destroyed on every exit path, including an empty result or an exception.
 */
package org.zennoren.plugins.report.render.xslx;

import jakarta.inject.Inject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Optional;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.zennoren.plugins.report.ReportSearchUser;
import org.zennoren.plugins.report.configuration.ReportPluginConfiguration;
import org.zennoren.plugins.report.render.FormatRenderer;
import org.zennoren.plugins.report.render.FormatRendererHelper;
import org.zennoren.plugins.report.render.RenderException;
import org.zennoren.plugins.report.render.RenderReportRequest;
import org.zennoren.plugins.report.render.ReportAsset;
import org.zennoren.plugins.report.render.WebSession;
import org.zennoren.plugins.report.render.WidgetAndResult;
import org.zennoren.plugins.report.rest.WidgetExecutor;
import org.zennoren.plugins.views.search.rest.ExecutionState;
import org.zennoren.plugins.views.search.rest.ExecutionStateGlobalOverride;
import org.zennoren.plugins.views.search.searchtypes.MessageList;
import org.zennoren.plugins.views.search.searchtypes.export.ExportTabularResultResponse;
import org.zennoren.plugins.views.search.searchtypes.export.XLSXWriter;
import org.zennoren.plugins.views.search.searchtypes.pivot.PivotResult;
import org.graylog2.security.AccessTokenService;
import org.graylog2.shared.users.UserService;

/**
 * Unlike the XML and YAML renderers, this one extends FormatRenderer directly and runs the widgets
 * itself, because all results go into a single workbook.
 */
class XLSXRenderer extends FormatRenderer {
    private final WidgetExecutor widgetExecutor;
    private final int reportWidgetChunkSize;
    private final ReportSearchUser.Factory searchUserFactory;
    private final UserService userService;
    private final FormatRendererHelper formatRendererHelper;

    @Inject
    public XLSXRenderer(WidgetExecutor widgetExecutor,
                        ReportPluginConfiguration reportingConfiguration,
                        UserService userService,
                        ReportSearchUser.Factory searchUserFactory,
                        FormatRendererHelper formatRendererHelper,
                        AccessTokenService accessTokenService) {
        super(formatRendererHelper, accessTokenService);
        // Read once at construction, so a configuration change takes effect only for renderers
        // created afterwards.
        this.reportWidgetChunkSize = reportingConfiguration.getWidgetChunkSize();
        this.widgetExecutor = widgetExecutor;
        this.searchUserFactory = searchUserFactory;
        this.userService = userService;
        this.formatRendererHelper = formatRendererHelper;
    }

    @Override
    protected String getMediaType() {
        return "application/vnd.ms-excel";
    }

    @Override
    protected String getFileSuffix() {
        return ".xlsx";
    }

    private void renderResult(final XSSFWorkbook wb, FormatRenderer.ResultAndTitle resultAndTitle) {
        // Each sheet gets a name from createUniqueName rather than the raw title, so two widgets
        // with the same title still get separate sheets.
        final String sheetName = createUniqueName(resultAndTitle.title());
        final WidgetAndResult widgetAndResult = resultAndTitle.result();

        // Only "pivot" and "messages" results produce a sheet. A result of any other type falls
        // through to the empty default and leaves no trace in the workbook.
        switch (widgetAndResult.result().type()) {
            case "pivot":
                XLSXWriter.createWorksheetFor(wb, sheetName, ExportTabularResultResponse.fromPivotResult((PivotResult) widgetAndResult.result()));
                break;
            case "messages":
                // Message lists are first cut down to the widget's selected fields, so the sheet's
                // columns follow the widget's field choice.
                XLSXWriter.createWorksheetFor(wb, sheetName, ExportTabularResultResponse.fromMessageListResult(formatRendererHelper.reduceToSelectedFields(widgetAndResult), (MessageList.Result) widgetAndResult.result()));
                break;
            default:
        }
    }

    protected Optional<ReportAsset> renderResults(String title, List<FormatRenderer.ResultAndTitle> results) throws IOException {
        // The temp file is created before any sheet is written. If writing fails, the file stays
        // on disk, and fetch wraps the IOException.
        final File xlsx = createTempFile(title);

        // The try-with-resources closes the workbook after it has been written to the file, and
        // also when rendering a sheet throws.
        try (final XSSFWorkbook wb = new XSSFWorkbook()) {
            results.forEach((r) -> renderResult(wb, r));

            try (final FileOutputStream stream = new FileOutputStream(xlsx)) {
                wb.write(stream);
            }
        }
        // The asset points to the file on disk rather than holding the bytes, so the file must
        // stay in place until it is read.
        return Optional.of(new ReportAsset(getMediaType(), xlsx));
    }

    @Override
    public Optional<ReportAsset> fetch(RenderReportRequest request) throws RenderException {

        WebSession session = newWebSessionFor(request.user());
        try {
            // The search user combines the stored user record with the subject of the new session,
            // and the widget searches run under that subject.
            final ReportSearchUser searchUser = searchUserFactory.create(userService.load(request.user()), session.getSubject());

            ExecutionState.Builder executionStateBuilder = ExecutionState.builder()
                    .addAdditionalParameter("now", request.triggeredAt());

            // With a time range, a global override replaces the widgets' own ranges. Without one,
            // orElse keeps the plain builder. For example, a request with no range yields a state
            // holding only the "now" parameter and the report's parameter bindings.
            ExecutionState executionState = request.timeRange()
                    .map(tr -> ExecutionStateGlobalOverride.builder()
                            .timerange(tr)
                            .build()
                    ).map(executionStateBuilder::setGlobalOverride)
                    .orElse(executionStateBuilder)
                    .withParameterBindings(request.report().parameterValues()).build();

            // Each map entry is one widget's execution. Its result is unwrapped with safeGet, and
            // every contained search-type result becomes its own WidgetAndResult. A widget with
            // two results therefore yields two pairs, and later two sheets.
            List<WidgetAndResult> searchResults = widgetExecutor.executeChunked(
                    request.report().widgets(), reportWidgetChunkSize, executionState, searchUser
            ).entrySet().stream().flatMap(entry ->
                    safeGet(entry.getValue()).result().stream()
                            .map(k -> new WidgetAndResult(entry.getKey(), k))
            ).toList();

            List<FormatRenderer.ResultAndTitle> results = addTitlesToSearchResults(request.report(), searchResults);

            // With no results at all, no temp file is created and the caller gets an empty
            // Optional.
            if (results.isEmpty()) {
                return Optional.empty();
            } else {
                return renderResults(request.report().title(), results);
            }
        } catch (IOException e) {
            throw new RenderException("Could not write temporary file: " + e.getMessage(), e);
        } finally {
            // Runs after the return value is computed, so the session is released even when
            // rendering succeeds or throws.
            destroySession(session);
        }
    }
}
