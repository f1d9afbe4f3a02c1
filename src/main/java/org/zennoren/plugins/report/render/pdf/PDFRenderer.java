/*
 * Produces PDF assets for reports and single widgets by driving a remote browser. Each fetch
 * builds a rendering description and a web session for the requesting user, renders through a
 * RemoteBrowserService taken from the provider, then writes the returned bytes to a temporary file
 * wrapped in a ReportAsset. After every render attempt, successful or not, the browser service is
 * closed and the session destroyed. WebDriver errors are thrown again with the session ID masked
 * out of their message.
 */
package org.zennoren.plugins.report.render.pdf;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Optional;

import org.zennoren.plugins.report.render.FormatRenderer;
import org.zennoren.plugins.report.render.FormatRendererHelper;
import org.zennoren.plugins.report.render.RenderException;
import org.zennoren.plugins.report.render.RenderReportRequest;
import org.zennoren.plugins.report.render.ReportAsset;
import org.zennoren.plugins.report.render.WebSession;
import org.zennoren.plugins.widgetexport.render.WidgetRemoteBrowserRendering;
import org.zennoren.plugins.widgetexport.render.WidgetRenderRequest;
import org.graylog2.security.AccessTokenService;
import org.openqa.selenium.WebDriverException;
import org.openqa.selenium.remote.UnreachableBrowserException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PDFRenderer extends FormatRenderer {
    private static final Logger LOG = LoggerFactory.getLogger(PDFRenderer.class);

    public static final String SUFFIX = ".pdf";
    private final Provider<RemoteBrowserService> remoteBrowserServiceProvider;
    private final Path cacheDir;

    @Inject
    public PDFRenderer(Provider<RemoteBrowserService> remoteBrowserServiceProvider,
                       ReportingPaths reportingPaths,
                       FormatRendererHelper formatRendererHelper,
                       AccessTokenService accessTokenService) {
        super(formatRendererHelper, accessTokenService);
        this.remoteBrowserServiceProvider = remoteBrowserServiceProvider;
        this.cacheDir = reportingPaths.cacheDir();
    }

    @Override
    protected String getMediaType() {
        return "application/pdf";
    }

    @Override
    protected String getFileSuffix() {
        return SUFFIX;
    }

    @Override
    public Optional<ReportAsset> fetch(final RenderReportRequest request) throws RenderException {
        final File reportDir = cacheDir.toFile();

        // The session is built for request.user() and is always destroyed inside renderReport,
        // even when rendering throws.
        final byte[] pdf = renderReport(new ReportRemoteBrowserRendering(request), newWebSessionFor(request.user()));

        return prepareAsset(reportDir, request.report().title(), pdf);
    }

    public Optional<ReportAsset> fetch(WidgetRenderRequest request) throws RenderException {
        final File reportDir = cacheDir.toFile();

        final byte[] pdf = renderReport(
                new WidgetRemoteBrowserRendering(request),
                newWebSessionFor(request.userName())
        );

        // Widget assets take a default title derived from the widget type, because there is no
        // report title to use.
        return prepareAsset(reportDir, createDefaultTitleFor(request.widgetType()), pdf);
    }

    private Optional<ReportAsset> prepareAsset(File reportDir, String title, byte[] pdf) {
        // mkdirs returns true only when it created the directory, so the message is logged on
        // first creation and not when the directory already exists.
        if (reportDir.mkdirs()) {
            LOG.info("Creating directory: {}", reportDir.getAbsolutePath());
        }

        // A null render result becomes an empty Optional rather than an exception, and the
        // directory has already been created by this point.
        if (pdf == null) {
            LOG.warn("Failed to save report PDF: there were no contents generated. Check the log files from the rendering engine.");
            return Optional.empty();
        }

        try {
            final File reportPdf = createTempFile(title);
            // The file stream is closed before the asset is built, so the bytes are flushed by the
            // time ReportAsset receives the file; write errors become an unchecked
            // RuntimeException.
            try (final FileOutputStream pdfOutputStream = new FileOutputStream(reportPdf)) {
                pdfOutputStream.write(pdf);
            }

            return Optional.of(new ReportAsset(getMediaType(), reportPdf));
        } catch (IOException e) {
            LOG.error("Failed to save report PDF: ", e);
            throw new RuntimeException("Failed to save report PDF", e);
        }
    }

    private byte[] renderReport(RemoteBrowserRendering rendering, WebSession session) throws ChromeDriverException {
        // The provider is asked for a service on every call, and try-with-resources closes it
        // before the catch and finally blocks run, so destroySession always follows the browser
        // shutdown.
        try (final RemoteBrowserService remoteBrowserService = remoteBrowserServiceProvider.get()) {
            return remoteBrowserService.render(rendering, session);
        } catch (IOException | UnreachableBrowserException e) {
            LOG.error("Unable to render report: ", e);
            throw new RuntimeException("Unable to render report", e);
        } catch (WebDriverException e) {
            throw createFilteredWebDriverException(e, session);
        } finally {
            destroySession(session);
        }
    }

    private WebDriverException createFilteredWebDriverException(WebDriverException webDriverException, WebSession session) {
        String sessionId = session.getSession().getId().toString();
        // Every occurrence of the session ID is replaced with asterisks, and the new exception
        // keeps the original's cause.
        String filteredMessage = webDriverException.getMessage().replace(sessionId, "**********");
        return new WebDriverException(filteredMessage, webDriverException.getCause());
    }
}
