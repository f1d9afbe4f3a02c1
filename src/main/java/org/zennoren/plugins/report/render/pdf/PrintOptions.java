package org.zennoren.plugins.report.render.pdf;

import com.google.common.html.HtmlEscapers;

import java.util.Optional;

/**
 * How the browser prints a page: orientation, paper size in centimeters, and the text of the
 * header and footer of every page.
 */
public record PrintOptions(boolean landscape, PageSize pageSize, Optional<String> header, Optional<String> footer) {
    /** A4 portrait. */
    public static final PageSize A4 = new PageSize(21.0, 29.7);

    public record PageSize(double width, double height) {
    }

    public boolean isLandscape() {
        return landscape;
    }

    public PageSize getPageSize() {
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
