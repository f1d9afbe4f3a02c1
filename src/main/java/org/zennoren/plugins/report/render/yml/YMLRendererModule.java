/*
 * Registers the renderer for the YML format in the shared Guice map from delivery format to
 * renderer.
 */
package org.zennoren.plugins.report.render.yml;

import com.google.inject.AbstractModule;
import com.google.inject.multibindings.MapBinder;

import org.zennoren.plugins.report.render.FormatRenderer;
import org.zennoren.plugins.report.rest.requests.ReportDelivery;

/**
 * Registers the package-private YMLRenderer for the YML format.
 */
public class YMLRendererModule extends AbstractModule {
    @Override
    protected void configure() {
        // Each format key may appear in one binding only; a duplicate YML binding fails when the
        // injector is built.
        MapBinder.newMapBinder(binder(), ReportDelivery.Format.class, FormatRenderer.class).addBinding(ReportDelivery.Format.YML).to(YMLRenderer.class);
    }
}
