/*
 * Adds CSV to the format-to-renderer map that Guice assembles from every module using this
 * MapBinder.
 */
package org.zennoren.plugins.report.render.csv;

import com.google.inject.AbstractModule;
import com.google.inject.multibindings.MapBinder;

import org.zennoren.plugins.report.render.FormatRenderer;
import org.zennoren.plugins.report.rest.requests.ReportDelivery;

/**
 * Registers the package-private CSVRenderer for the CSV format.
 */
public class CSVRendererModule extends AbstractModule {
    @Override
    protected void configure() {
        // A second binding for CSV from another module would fail injection, because this
        // MapBinder does not permit duplicate keys.
        MapBinder.newMapBinder(binder(), ReportDelivery.Format.class, FormatRenderer.class).addBinding(ReportDelivery.Format.CSV).to(CSVRenderer.class);
    }
}
