package org.zennoren.plugins.report.render;

import org.zennoren.plugins.report.api.ReportWidget;
import org.zennoren.plugins.views.search.SearchType;

/**
 * One search-type result of a report widget, paired with the widget it came from.
 */
public record WidgetAndResult(ReportWidget widget, SearchType.Result result) {
}
