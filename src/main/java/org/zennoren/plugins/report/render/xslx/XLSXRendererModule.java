/*
 * Binds the XLSX format to its renderer in the Guice map from format to renderer.
 */
package org.zennoren.plugins.report.render.xslx;

import com.google.inject.AbstractModule;
import com.google.inject.multibindings.MapBinder;

import org.zennoren.plugins.report.render.FormatRenderer;
import org.zennoren.plugins.report.rest.requests.ReportDelivery;

/**
 * Registers the package-private XLSXRenderer for the XLSX format.
 */
public class XLSXRendererModule extends AbstractModule {
    @Override
    protected void configure() {
        // The map is shared across modules, so a lookup for XLSX yields this class; binding XLSX
        // again elsewhere fails when the injector is built.
        MapBinder.newMapBinder(binder(), ReportDelivery.Format.class, FormatRenderer.class).addBinding(ReportDelivery.Format.XLSX).to(XLSXRenderer.class);
    }
}
