package org.zennoren.plugins.report.rest;

import jakarta.inject.Inject;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.zennoren.plugins.report.api.ReportConfiguration;
import org.zennoren.plugins.report.api.ReportWidget;
import org.zennoren.plugins.views.search.Parameter;
import org.zennoren.plugins.views.search.Search;
import org.zennoren.plugins.views.search.SearchDomain;
import org.zennoren.plugins.views.search.engine.BackendQuery;
import org.zennoren.plugins.views.search.permissions.SearchUser;
import org.zennoren.plugins.views.search.views.ViewDTO;
import org.zennoren.plugins.views.search.views.ViewService;
import org.zennoren.plugins.views.search.views.WidgetDTO;

/**
 * Finds the dashboards a report's widgets belong to, and the search parameters those widgets use.
 */
public class ReportViewsService {
    private final ViewService viewService;
    private final SearchDomain searchDomain;

    @Inject
    public ReportViewsService(ViewService viewService, SearchDomain searchDomain) {
        this.viewService = viewService;
        this.searchDomain = searchDomain;
    }

    /** The dashboard of this id when it holds the widget and the predicate permits it. */
    public Optional<ViewDTO> findByWidgetId(String widgetId, String dashboardId, Predicate<ViewDTO> isViewPermitted) {
        return viewService.get(dashboardId)
                .filter(view -> view.type() == ViewDTO.Type.DASHBOARD)
                .filter(view -> view.findWidgetById(widgetId).isPresent())
                .filter(isViewPermitted);
    }

    /** The parameters of the dashboard's search that the widget's query names ("$name$"). */
    public Set<Parameter> parametersForWidget(String widgetId, ViewDTO dashboard, Search search) {
        final String queryString = dashboard.findWidgetById(widgetId)
                .flatMap(WidgetDTO::query)
                .map(BackendQuery::queryString)
                .orElse("");
        return search.parameters().stream()
                .filter(parameter -> queryString.contains("$" + parameter.name() + "$"))
                .collect(Collectors.toSet());
    }

    /** The parameters the report's widgets use, by name; widgets the user cannot read are left out. */
    public Map<String, Parameter> getReportParameters(ReportConfiguration report, SearchUser searchUser) {
        final Map<String, Parameter> parameters = new HashMap<>();
        for (ReportWidget widget : report.widgets()) {
            findByWidgetId(widget.dashboardWidgetId(), widget.dashboardId(), searchUser::canReadView)
                    .ifPresent(dashboard -> searchDomain.getForUser(dashboard.searchId(), searchUser)
                            .ifPresent(search -> parametersForWidget(widget.dashboardWidgetId(), dashboard, search)
                                    .forEach(parameter -> parameters.put(parameter.name(), parameter))));
        }
        return parameters;
    }
}
