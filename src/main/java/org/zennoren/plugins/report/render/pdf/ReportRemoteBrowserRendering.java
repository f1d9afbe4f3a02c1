/*
 * Builds, from one render request, the front-end path the browser loads and the print settings it
 * applies; both are worked out from the request again on every call.
 */
package org.zennoren.plugins.report.render.pdf;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

import org.joda.time.DateTime;
import org.zennoren.plugins.report.api.ReportLayout;
import org.zennoren.plugins.report.render.RenderReportRequest;

/**
 * The front end's page of one report: "report/<id>?now=<trigger time>", plus "&from=…&to=…" when
 * the request sets a time range for all widgets. It prints with the report's layout, A4 portrait
 * where the report sets none.
 */
public class ReportRemoteBrowserRendering implements RemoteBrowserRendering {
    private final RenderReportRequest request;

    public ReportRemoteBrowserRendering(RenderReportRequest request) {
        this.request = request;
    }

    @Override
    public String constructUrl() {
        // The report id is URL-encoded so that characters such as '/', '?' or '&' stay inside the
        // path segment instead of splitting it.
        final StringBuilder url = new StringBuilder("report/")
                .append(URLEncoder.encode(request.report().id(), StandardCharsets.UTF_8))
                .append("?now=").append(encode(request.triggeredAt()));
        request.timeRange().ifPresent(timeRange -> url
                .append("&from=").append(encode(timeRange.getFrom()))
                .append("&to=").append(encode(timeRange.getTo())));
        return url.toString();
    }

    /**
     * DateTime.toString gives ISO 8601 text with its offset; encoding turns a '+' in that offset
     * into %2B, which a query string would otherwise read as a space.
     */
    private static String encode(DateTime dateTime) {
        return URLEncoder.encode(dateTime.toString(), StandardCharsets.UTF_8);
    }

    @Override
    public PrintOptions getPrintOptions() {
        final ReportLayout layout = request.report().layout();
        // Without a layout the defaults apply; with one, each part falls back on its own: no page
        // size gives A4, and any orientation but LANDSCAPE gives portrait.
        if (layout == null) {
            return PrintOptions.DEFAULT;
        }
        return new PrintOptions(
                layout.orientation() == ReportLayout.Orientation.LANDSCAPE,
                layout.pageSize() == null ? PrintOptions.A4 : layout.pageSize(),
                Optional.ofNullable(layout.header()),
                Optional.ofNullable(layout.footer()));
    }
}
