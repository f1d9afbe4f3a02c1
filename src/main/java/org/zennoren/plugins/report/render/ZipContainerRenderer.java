/*
 * Renders a report as tabular files. fetch opens a session for the requesting user, runs the
 * report's widgets in chunks under one execution state and titles each result. It then returns
 * nothing, a single file, or a zip of several files. Each pivot or message-list result is
 * converted to an export table and written into a temp file by the subclass's writeResults. When
 * zipping, every per-widget file gets a unique entry name, is copied in, and is deleted afterwards
 * whether or not the zip succeeded. The session's access token is revoked on every exit from
 * fetch.
 */
package org.zennoren.plugins.report.render;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.zennoren.plugins.report.ReportSearchUser;
import org.zennoren.plugins.report.configuration.ReportPluginConfiguration;
import org.zennoren.plugins.report.rest.WidgetExecutor;
import org.zennoren.plugins.views.search.SearchType;
import org.zennoren.plugins.views.search.rest.ExecutionState;
import org.zennoren.plugins.views.search.rest.ExecutionStateGlobalOverride;
import org.zennoren.plugins.views.search.searchtypes.MessageList;
import org.zennoren.plugins.views.search.searchtypes.export.ExportTabularResultResponse;
import org.zennoren.plugins.views.search.searchtypes.pivot.PivotResult;
import org.graylog2.security.AccessTokenService;
import org.graylog2.shared.users.UserService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ZipContainerRenderer extends FormatRenderer {
    private static final Logger LOG = LoggerFactory.getLogger(ZipContainerRenderer.class);
    private final WidgetExecutor widgetExecutor;
    /**
     * Number of widgets passed to the executor per chunk, taken from the plugin configuration.
     */
    private final int reportWidgetChunkSize;
    private final ReportSearchUser.Factory searchUserFactory;
    private final UserService userService;
    private final FormatRendererHelper formatRendererHelper;

    public ZipContainerRenderer(WidgetExecutor widgetExecutor,
                                ReportPluginConfiguration reportingConfiguration,
                                UserService userService,
                                ReportSearchUser.Factory searchUserFactory,
                                FormatRendererHelper formatRendererHelper,
                                AccessTokenService accessTokenService) {
        super(formatRendererHelper, accessTokenService);
        this.reportWidgetChunkSize = reportingConfiguration.getWidgetChunkSize();
        this.widgetExecutor = widgetExecutor;
        this.searchUserFactory = searchUserFactory;
        this.userService = userService;
        this.formatRendererHelper = formatRendererHelper;
    }

    protected Optional<ReportAsset> renderResult(ResultAndTitle resultAndTitle) throws IOException {
        final WidgetAndResult widgetAndResult = resultAndTitle.result();
        final SearchType.Result result = widgetAndResult.result();

        // Only pivot and message-list results can become tables. Any other type aborts the whole
        // render with an unchecked exception rather than an IOException.
        final ExportTabularResultResponse tabularResults = switch (result.type()) {
            case "pivot" ->
                    ExportTabularResultResponse.fromPivotResult((PivotResult) result);
            case "messages" ->
                    ExportTabularResultResponse.fromMessageListResult(formatRendererHelper.reduceToSelectedFields(widgetAndResult), (MessageList.Result) result);
            default ->
                    throw new IllegalStateException("Invalid widget specified for reporting: " + result.type());
        };

        return createAssetFor(resultAndTitle.title(), tabularResults);
    }

    protected Optional<ReportAsset> createAssetFor(String title, ExportTabularResultResponse response) throws IOException {
        final File file = createTempFile(title);
        // try-with-resources closes the stream before the asset is built, so the file is complete
        // when it is handed on.
        try (FileOutputStream stream = new FileOutputStream(file)) {
            writeResults(response, stream);
        }
        return Optional.of(new ReportAsset(getMediaType(), file));
    }

    protected abstract void writeResults(ExportTabularResultResponse response, OutputStream stream) throws IOException;

    @Override
    public Optional<ReportAsset> fetch(RenderReportRequest request) throws RenderException {
        final WebSession session = newWebSessionFor(request.user());
        try {
            final ReportSearchUser searchUser = searchUserFactory.create(userService.load(request.user()), session.getSubject());

            ExecutionState.Builder executionStateBuilder = ExecutionState.builder()
                    .addAdditionalParameter("now", request.triggeredAt());

            // If the request carries a time range, it overrides the range of every widget
            // globally; otherwise the builder is used unchanged. Report parameter values are bound
            // in both cases.
            final ExecutionState executionState = request.timeRange()
                    .map(timeRange -> ExecutionStateGlobalOverride.builder().timerange(timeRange).build())
                    .map(executionStateBuilder::setGlobalOverride)
                    .orElse(executionStateBuilder)
                    .withParameterBindings(request.report().parameterValues())
                    .build();

            final List<WidgetAndResult> searchResults = widgetExecutor
                    .executeChunked(request.report().widgets(), reportWidgetChunkSize, executionState, searchUser)
                    .entrySet().stream()
                    .flatMap(entry -> this.safeGet(entry.getValue()).result().stream().map(k -> new WidgetAndResult(entry.getKey(), k)))
                    .toList();

            final List<ResultAndTitle> results = addTitlesToSearchResults(request.report(), searchResults);

            // A single result is delivered as a plain file, several are bundled into a zip
            if (results.isEmpty()) {
                return Optional.empty();
            } else if (results.size() == 1) {
                return renderResult(results.get(0));
            } else {
                return renderResults(request.report().title(), results);
            }
        } catch (IOException e) {
            // Only IOExceptions are wrapped; the finally block still revokes the session token in
            // every case.
            throw new RenderException("Could not write temporary file: " + e.getMessage(), e);
        } finally {
            destroySession(session);
        }
    }

    record Entry(String name, ReportAsset asset) {}

    protected Optional<ReportAsset> renderResults(String title, List<ResultAndTitle> resultAndTitles) throws IOException {
        // Results whose rendering throws an IOException are dropped here instead of failing the
        // zip.
        final List<Entry> assets = resultAndTitles.stream().flatMap(this::safeRender).toList();

        if (assets.isEmpty()) {
            LOG.warn("Skipping zip generation, returning empty asset. There were no files generated to include into the zip.");
            return Optional.empty();
        }

        final File zip = createTempFile(title, ".zip");
        try (ZipOutputStream zipStream = new ZipOutputStream(new FileOutputStream(zip))) {
            assets.forEach(entry -> {
                try {
                    // Entry names come from the unique title plus the renderer's suffix. For
                    // example, two widgets titled "Errors" become "Errors" and "Errors-2" followed
                    // by the suffix.
                    final ZipEntry e = new ZipEntry(entry.name() + getFileSuffix());
                    zipStream.putNextEntry(e);
                    Files.copy(entry.asset().file().toPath(), zipStream);
                    zipStream.closeEntry();
                } catch (IOException i) {
                    LOG.error("Skipping entry due to IOException " + i.getMessage(), i);
                }
            });
        } catch (IOException e) {
            // Opening or closing the archive failed, so the partial zip is removed before the
            // exception is rethrown.
            zip.delete();
            throw e;
        } finally {
            // Per-widget temp files are deleted on both success and failure, because their content
            // now lives only in the zip.
            assets.forEach(a -> a.asset().file().delete());
        }
        return Optional.of(new ReportAsset("application/zip", zip));
    }

    private Stream<Entry> safeRender(ResultAndTitle resultAndTitle) {
        try {
            // A unique name is claimed only for a result that actually rendered.
            return renderResult(resultAndTitle).map(result -> new Entry(createUniqueName(resultAndTitle.title()), result)).stream();
        } catch (IOException i) {
            LOG.error("Skipping entry due to IOException " + i.getMessage(), i);
            return Stream.empty();
        }
    }
}
