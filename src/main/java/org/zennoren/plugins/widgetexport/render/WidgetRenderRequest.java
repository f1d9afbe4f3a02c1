package org.zennoren.plugins.widgetexport.render;

/**
 * One dashboard widget to print as a PDF for a user.
 */
public record WidgetRenderRequest(String userName, String dashboardId, String widgetId, String widgetType) {
}
