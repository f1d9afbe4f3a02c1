/*
 * Puts the XML renderer into the Guice map of renderers keyed by report delivery format.
 */
package org.zennoren.plugins.report.render.xml;

import com.google.inject.AbstractModule;
import com.google.inject.multibindings.MapBinder;

import org.zennoren.plugins.report.render.FormatRenderer;
import org.zennoren.plugins.report.rest.requests.ReportDelivery;

/**
 * Registers the package-private XMLRenderer for the XML format.
 */
public class XMLRendererModule extends AbstractModule {
    @Override
    protected void configure() {
        // Injection fails if another module also binds XML, because this MapBinder does not permit
        // duplicate keys.
        MapBinder.newMapBinder(binder(), ReportDelivery.Format.class, FormatRenderer.class).addBinding(ReportDelivery.Format.XML).to(XMLRenderer.class);
    }
}
