package org.zennoren.plugins.report.render;

import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;

import org.zennoren.plugins.report.api.ReportConfiguration;
import org.zennoren.plugins.report.api.ReportWidget;
import org.zennoren.plugins.report.rest.ReportViewsService;
import org.zennoren.plugins.views.search.searchtypes.MessageList;
import org.zennoren.plugins.views.search.views.ViewDTO;
import org.zennoren.plugins.views.search.views.WidgetDTO;

/**
 * Names and columns of rendered widget results, taken from the widgets' dashboards.
 */
public class FormatRendererHelper {
    private final ReportViewsService reportViewsService;

    @Inject
    public FormatRendererHelper(ReportViewsService reportViewsService) {
        this.reportViewsService = reportViewsService;
    }

    /**
     * The title the report gives the widget, else the widget's title on its dashboard, else the
     * default title of its type.
     */
    public String createTitleFor(ReportConfiguration report, WidgetAndResult widgetAndResult) {
        final ReportWidget widget = widgetAndResult.widget();
        final Optional<ViewDTO> dashboard = dashboardOf(widget);
        return widget.title()
                .filter(title -> !title.isBlank())
                .or(() -> dashboard.flatMap(d -> d.findQueryContainingWidgetId(widget.dashboardWidgetId()))
                        .flatMap(query -> query.titles().widgetTitle(widget.dashboardWidgetId())))
                .orElseGet(() -> createDefaultTitleFor(dashboard.flatMap(d -> d.findWidgetById(widget.dashboardWidgetId()))
                        .map(WidgetDTO::type)
                        .orElse(widgetAndResult.result().type())));
    }

    /**
     * "Untitled" and the widget type, e.g. "Untitled Aggregation".
     */
    public String createDefaultTitleFor(String widgetType) {
        if (widgetType == null || widgetType.isEmpty()) {
            return "Untitled";
        }
        return "Untitled " + Character.toUpperCase(widgetType.charAt(0)) + widgetType.substring(1);
    }

    /**
     * The fields the widget's message table shows ("fields" of its config); without a choice, every
     * field of the messages, in the order they first appear.
     */
    public List<String> reduceToSelectedFields(WidgetAndResult widgetAndResult) {
        final ReportWidget widget = widgetAndResult.widget();
        final Optional<List<String>> selected = dashboardOf(widget)
                .flatMap(d -> d.findWidgetById(widget.dashboardWidgetId()))
                .map(w -> w.config().get("fields"))
                .filter(List.class::isInstance)
                .map(fields -> ((List<?>) fields).stream().map(String::valueOf).toList())
                .filter(fields -> !fields.isEmpty());
        if (selected.isPresent()) {
            return selected.get();
        }
        final LinkedHashSet<String> fields = new LinkedHashSet<>();
        if (widgetAndResult.result() instanceof MessageList.Result messages) {
            messages.messages().forEach(message -> fields.addAll(message.message().keySet()));
        }
        return new ArrayList<>(fields);
    }

    private Optional<ViewDTO> dashboardOf(ReportWidget widget) {
        return reportViewsService.findByWidgetId(widget.dashboardWidgetId(), widget.dashboardId(), view -> true);
    }
}
