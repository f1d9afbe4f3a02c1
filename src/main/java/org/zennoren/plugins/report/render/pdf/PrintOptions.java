package org.zennoren.plugins.report.render.pdf;

import com.google.common.html.HtmlEscapers;

import java.util.Optional;

import org.zennoren.plugins.report.api.ReportLayout;

/**
 * How the browser prints a page: orientation, paper size in centimeters, and the text of the
 * header and footer of every page.
 */
public record PrintOptions(boolean landscape, ReportLayout.PageSize pageSize, Optional<String> header, Optional<String> footer) {
    public static final ReportLayout.PageSize A4 = new ReportLayout.PageSize(21.0, 29.7);
    /** A4 portrait, the browser's own header and footer. */
    public static final PrintOptions DEFAULT = new PrintOptions(false, A4, Optional.empty(), Optional.empty());

    public boolean isLandscape() {
        return landscape;
    }

    public ReportLayout.PageSize getPageSize() {
        return pageSize;
    }

    /** The header as the browser's header template; without a header the browser prints its own. */
    public Optional<String> getFormattedHeader() {
        return header.map(PrintOptions::format);
    }

    /** The footer as the browser's footer template; without a footer the browser prints its own. */
    public Optional<String> getFormattedFooter() {
        return footer.map(PrintOptions::format);
    }

    private static String format(String text) {
        return "<div style=\"font-size: 10px; width: 100%; text-align: center;\">" + HtmlEscapers.htmlEscaper().escape(text) + "</div>";
    }
}
