/*
 * Renders report widget results as XML by overriding the three hooks of ZipContainerRenderer:
 * media type, file suffix and the per-result writer. The base class handles the widget execution
 * and any packaging. This class only turns each ExportTabularResultResponse into XML through the
 * injected Jackson XmlMapper.
 */
package org.zennoren.plugins.report.render.xml;

import com.fasterxml.jackson.dataformat.xml.XmlMapper;

import jakarta.inject.Inject;

import java.io.IOException;
import java.io.OutputStream;

import org.zennoren.plugins.report.ReportSearchUser;
import org.zennoren.plugins.report.configuration.ReportPluginConfiguration;
import org.zennoren.plugins.report.render.FormatRendererHelper;
import org.zennoren.plugins.report.render.ZipContainerRenderer;
import org.zennoren.plugins.report.rest.WidgetExecutor;
import org.zennoren.plugins.views.search.searchtypes.export.ExportTabularResultResponse;
import org.graylog2.security.AccessTokenService;
import org.graylog2.shared.users.UserService;

/**
 * Holds no state besides the mapper, so one instance can serve any number of results.
 */
class XMLRenderer extends ZipContainerRenderer {
    private final XmlMapper xmlMapper;

    @Inject
    public XMLRenderer(WidgetExecutor widgetExecutor,
                       ReportPluginConfiguration reportingConfiguration,
                       UserService userService,
                       ReportSearchUser.Factory searchUserFactory,
                       XmlMapper xmlMapper,
                       FormatRendererHelper formatRendererHelper,
                       AccessTokenService accessTokenService) {
        // Every dependency except the mapper is passed straight to the base class; this class
        // never reads them itself.
        super(widgetExecutor, reportingConfiguration, userService, searchUserFactory, formatRendererHelper, accessTokenService);
        this.xmlMapper = xmlMapper;
    }

    @Override
    protected String getMediaType() {
        return "text/xml";
    }

    @Override
    protected String getFileSuffix() {
        return ".xml";
    }

    @Override
    protected void writeResults(ExportTabularResultResponse widgetExportResponse, OutputStream outputStream) throws IOException {
        // Serializes one whole tabular response, with its fields as XML elements in whatever
        // layout the mapper's configuration yields.
        xmlMapper.writeValue(outputStream, widgetExportResponse);
    }
}
