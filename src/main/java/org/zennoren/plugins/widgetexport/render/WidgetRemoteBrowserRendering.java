/*
 * Builds the relative front-end path that a remote browser prints for one widget, with the default
 * print options.
 */
package org.zennoren.plugins.widgetexport.render;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.zennoren.plugins.report.render.pdf.PrintOptions;
import org.zennoren.plugins.report.render.pdf.RemoteBrowserRendering;

/**
 * The front end's page of one dashboard widget, "widget/<dashboard id>/<widget id>", printed A4
 * portrait.
 */
public class WidgetRemoteBrowserRendering implements RemoteBrowserRendering {
    private final WidgetRenderRequest request;

    public WidgetRemoteBrowserRendering(WidgetRenderRequest request) {
        this.request = request;
    }

    @Override
    public String constructUrl() {
        // URLEncoder uses form encoding, so a slash becomes %2F and each id stays one path
        // segment, and a space becomes "+". For example, "a b/c" gives "a+b%2Fc".
        return "widget/" + URLEncoder.encode(request.dashboardId(), StandardCharsets.UTF_8)
                + "/" + URLEncoder.encode(request.widgetId(), StandardCharsets.UTF_8);
    }

    @Override
    public PrintOptions getPrintOptions() {
        return PrintOptions.DEFAULT;
    }
}
