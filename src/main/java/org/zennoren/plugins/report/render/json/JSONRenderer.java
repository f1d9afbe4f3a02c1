/*
 * Writes tabular widget export results as JSON by filling in the media type, file suffix and
 * result-writing hooks of ZipContainerRenderer. The injected services go to the superclass
 * unchanged, and only the Jackson ObjectMapper is kept here for serialization.
 */
package org.zennoren.plugins.report.render.json;

import com.fasterxml.jackson.databind.ObjectMapper;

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

class JSONRenderer extends ZipContainerRenderer {

    /**
     * The mapper is injected rather than created here, so any modules or settings bound in the
     * application decide the JSON shape.
     */
    private final ObjectMapper objectMapper;

    @Inject
    public JSONRenderer(WidgetExecutor widgetExecutor,
                        ReportPluginConfiguration reportingConfiguration,
                        UserService userService,
                        ReportSearchUser.Factory searchUserFactory,
                        ObjectMapper objectMapper,
                        FormatRendererHelper formatRendererHelper,
                        AccessTokenService accessTokenService) {
        super(widgetExecutor, reportingConfiguration, userService, searchUserFactory, formatRendererHelper, accessTokenService);
        this.objectMapper = objectMapper;
    }


    @Override
    protected String getMediaType() {
        return "application/json";
    }

    @Override
    protected String getFileSuffix() {
        return ".json";
    }

    @Override
    protected void writeResults(final ExportTabularResultResponse widgetExportResponse, final OutputStream outputStream) throws IOException {
        // The whole response object is serialized in one call, so the output follows the Jackson
        // mapping of ExportTabularResultResponse field for field.
        objectMapper.writeValue(outputStream, widgetExportResponse);
    }
}
