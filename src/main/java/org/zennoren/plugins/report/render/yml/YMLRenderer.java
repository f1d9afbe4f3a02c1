/*
 * Renders report widget results as YAML by overriding the media type, file suffix and per-result
 * writer hooks of ZipContainerRenderer. Widget execution and packaging are left to the base class.
 * Each ExportTabularResultResponse is serialized on its own through the injected Jackson
 * YAMLMapper.
 */
package org.zennoren.plugins.report.render.yml;

import com.fasterxml.jackson.dataformat.yaml.YAMLMapper;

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
 * Mirrors the XML renderer, differing only in the mapper, the media type and the suffix.
 */
class YMLRenderer extends ZipContainerRenderer {
    private final YAMLMapper yamlMapper;

    @Inject
    public YMLRenderer(WidgetExecutor widgetExecutor,
                       ReportPluginConfiguration reportingConfiguration,
                       UserService userService,
                       ReportSearchUser.Factory searchUserFactory,
                       YAMLMapper yamlMapper,
                       FormatRendererHelper formatRendererHelper,
                       AccessTokenService accessTokenService) {
        // All collaborators except the mapper go unchanged to the base class.
        super(widgetExecutor, reportingConfiguration, userService, searchUserFactory, formatRendererHelper, accessTokenService);
        this.yamlMapper = yamlMapper;
    }

    @Override
    protected String getMediaType() {
        return "application/yaml";
    }

    @Override
    protected String getFileSuffix() {
        return ".yml";
    }

    @Override
    protected void writeResults(ExportTabularResultResponse widgetExportResponse, OutputStream outputStream) throws IOException {
        // Writes one complete tabular response to the given stream; the layout of keys and lists
        // follows the mapper's configuration.
        yamlMapper.writeValue(outputStream, widgetExportResponse);
    }
}
