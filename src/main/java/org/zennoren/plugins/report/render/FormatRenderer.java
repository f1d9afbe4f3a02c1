/*
 * Base for report renderers that turn widget search results into files. Subclasses implement fetch
 * and supply the media type and file suffix. The helpers create temp files named after sanitized
 * titles, pair results with titles, and open a user web session backed by a fresh access token
 * that destroySession revokes. They also unwrap widget futures and issue entry names. The names
 * set lives as long as the instance, so a reused renderer keeps counting suffixes across reports.
 */
package org.zennoren.plugins.report.render;

import jakarta.ws.rs.NotFoundException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.apache.shiro.subject.Subject;
import org.zennoren.plugins.report.api.ReportConfiguration;
import org.zennoren.plugins.report.rest.responses.WidgetValueSummary;
import org.zennoren.plugins.views.search.errors.SearchError;
import org.graylog2.security.AccessTokenService;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public abstract class FormatRenderer {
    private final FormatRendererHelper formatRendererHelper;
    private final AccessTokenService accessTokenService;

    private final Set<String> names = new HashSet<>();

    public FormatRenderer(FormatRendererHelper formatRendererHelper, AccessTokenService accessTokenService) {
        this.formatRendererHelper = formatRendererHelper;
        this.accessTokenService = accessTokenService;
    }

    public abstract Optional<ReportAsset> fetch(RenderReportRequest request) throws RenderException;

    protected abstract String getMediaType();

    protected abstract String getFileSuffix();

    public record ResultAndTitle(WidgetAndResult result, String title) {}

    protected String sanitizePrefix(String prefix) {
        // Slashes are path separators, so they become dashes: "Sales/Q1" becomes "Sales-Q1".
        return prefix.replaceAll("/", "-");
    }

    protected File createTempFile(String title) throws IOException {
        return createTempFile(title, getFileSuffix());
    }

    protected File createTempFile(String title, String suffix) throws IOException {
        final String sanitizedTitle = sanitizePrefix(title);
        return Files.createTempFile(Path.of(System.getProperty("java.io.tmpdir")), sanitizedTitle, suffix).toFile();
    }

    protected List<ResultAndTitle> addTitlesToSearchResults(ReportConfiguration report, List<WidgetAndResult> results) {
        return results.stream().map(result -> new ResultAndTitle(result, formatRendererHelper.createTitleFor(report, result))).toList();
    }

    protected String createDefaultTitleFor(String widgetType) {
        return formatRendererHelper.createDefaultTitleFor(widgetType);
    }

    protected WebSession newWebSessionFor(String userName) {
        final WebSession webSession = new WebSession(
                userName,
                accessTokenService.create(userName, "report-generation-" + UUID.randomUUID()),
                new Subject.Builder().host("127.0.0.1").buildSubject()
        );

        webSession.login();

        return webSession;
    }

    protected void destroySession(WebSession session) {
        accessTokenService.destroy(session.getAccessToken());
    }

    protected WidgetValueSummary safeGet(Future<WidgetValueSummary> resultFuture) {
        try {
            return resultFuture.get();
        } catch (InterruptedException | ExecutionException e) {
            // An ExecutionException carries the task's failure as its cause, while an interrupt
            // normally has none and therefore falls into the rethrow branch.
            final Throwable cause = e.getCause();
            if (cause instanceof NotFoundException) {
                // A widget whose target was not found yields an empty summary stamped with the
                // current UTC time, with the exception message as its only search error, so the
                // rest of the report still renders.
                return WidgetValueSummary.create(
                        Collections.emptySet(),
                        DateTime.now(DateTimeZone.UTC),
                        Collections.emptySet(),
                        Set.of((SearchError) e::getMessage));
            } else {
                throw new RuntimeException("Unable to wait for reporting widget results: ", e);
            }
        }
    }

    protected String createUniqueName(String baseName) {
        String name = baseName;
        // Tries base, then base-2, base-3 and so on: with "Sales" and "Sales-2" already issued,
        // the result is "Sales-3".
        for (int i = 2; names.contains(name);) {
            name = baseName + "-" + i++;
        }
        names.add(name);
        return name;
    }
}
