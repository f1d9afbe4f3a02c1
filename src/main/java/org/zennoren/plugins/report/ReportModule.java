/*
 * Wires the report feature into the host's Guice injector. The renderer map gets its PDF entry
 * here and its other formats from installed submodules, all adding to one MapBinder so that a
 * delivery format can be looked up to its renderer. The config bean makes the report settings
 * known to the host.
 */
package org.zennoren.plugins.report;

import com.google.inject.multibindings.MapBinder;

import java.util.Set;

import org.graylog2.plugin.PluginConfigBean;
import org.graylog2.plugin.PluginModule;
import org.zennoren.plugins.report.api.ReportService;
import org.zennoren.plugins.report.api.ReportServiceImpl;
import org.zennoren.plugins.report.configuration.ReportPluginConfiguration;
import org.zennoren.plugins.report.migrations.V20171012124000_AddReportUser;
import org.zennoren.plugins.report.render.FormatRenderer;
import org.zennoren.plugins.report.render.ReportJob;
import org.zennoren.plugins.report.render.csv.CSVRendererModule;
import org.zennoren.plugins.report.render.json.JSONRendererModule;
import org.zennoren.plugins.report.render.pdf.PDFRenderer;
import org.zennoren.plugins.report.render.xml.XMLRendererModule;
import org.zennoren.plugins.report.render.xslx.XLSXRendererModule;
import org.zennoren.plugins.report.render.yml.YMLRendererModule;
import org.zennoren.plugins.report.rest.ReportResource;
import org.zennoren.plugins.report.rest.ReportRestPermissions;
import org.zennoren.plugins.report.rest.requests.ReportDelivery;

/**
 * Registers the report REST resource, its permissions, the migration that adds the report user and
 * roles, the report settings, the report job and the renderers by format. A package-private
 * renderer is bound by the module in its own package.
 */
public class ReportModule extends PluginModule {
    @Override
    public Set<? extends PluginConfigBean> getConfigBeans() {
        // Gives the host a new configuration bean to read the report settings into.
        return Set.of(new ReportPluginConfiguration());
    }

    @Override
    protected void configure() {
        bind(ReportService.class).to(ReportServiceImpl.class);
        addRestResource(ReportResource.class);
        addPermissions(ReportRestPermissions.class);
        addMigration(V20171012124000_AddReportUser.class);
        // The type name ties stored jobs to this job class and to its factory, config and data
        // classes.
        addSchedulerJob(ReportJob.TYPE_NAME, ReportJob.class, ReportJob.Factory.class, ReportJob.Config.class, ReportJob.Data.class);

        // MapBinder lets several modules add entries to one map. Guice rejects the same format
        // bound twice when the injector is created.
        MapBinder.newMapBinder(binder(), ReportDelivery.Format.class, FormatRenderer.class)
                .addBinding(ReportDelivery.Format.PDF).to(PDFRenderer.class);
        // These modules must be installed for CSV, JSON, XML, YML and XLSX to have renderers in
        // the map.
        install(new CSVRendererModule());
        install(new JSONRendererModule());
        install(new XMLRendererModule());
        install(new YMLRendererModule());
        install(new XLSXRendererModule());
    }
}
