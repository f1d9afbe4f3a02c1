// Host stand-in: REST helpers; answers an exported table as a file download in the asked format.
package org.graylog2.rest;

import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.zennoren.plugins.views.search.searchtypes.export.ExportTabularResultResponse;

public final class RestTools {
    private RestTools() {
    }

    /** CSV for text/csv; any other type gets the table as an entity for that type's writer. */
    public static Response.ResponseBuilder respondWithFile(String filename, ExportTabularResultResponse result, MediaType mediaType) {
        final Object entity = "text/csv".equals(mediaType.getType() + "/" + mediaType.getSubtype())
                ? Stream.concat(Stream.of(result.header().stream().map(Object.class::cast).toList()), result.dataRows().stream().map(ExportTabularResultResponse.DataRow::row))
                        .map(RestTools::csvLine).collect(Collectors.joining("\n", "", "\n"))
                : result;
        return Response.ok(entity, mediaType).header("Content-Disposition", "attachment; filename=" + filename);
    }

    private static String csvLine(List<Object> values) {
        return values.stream().map(value -> "\"" + Objects.toString(value, "").replace("\"", "\"\"") + "\"")
                .collect(Collectors.joining(","));
    }
}
