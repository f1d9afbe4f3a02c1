/*
 * Contributes the JSON entry to the Guice map that picks a renderer by delivery format.
 */
package org.zennoren.plugins.report.render.json;

import com.google.inject.AbstractModule;
import com.google.inject.multibindings.MapBinder;

import org.zennoren.plugins.report.render.FormatRenderer;
import org.zennoren.plugins.report.rest.requests.ReportDelivery;

/**
 * Registers the package-private JSONRenderer for the JSON format.
 */
public class JSONRendererModule extends AbstractModule {
    @Override
    protected void configure() {
        // Guice merges the map bindings of all modules into one map, so the JSON key must be bound
        // by one module alone.
        MapBinder.newMapBinder(binder(), ReportDelivery.Format.class, FormatRenderer.class).addBinding(ReportDelivery.Format.JSON).to(JSONRenderer.class);
    }
}
